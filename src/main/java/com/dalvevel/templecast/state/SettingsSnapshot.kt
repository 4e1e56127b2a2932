/*
 * Holds the app's settings as one immutable value, with a default for every field, so a
 * no-argument instance is a complete default configuration. Choices such as theme, codec or rung
 * are stored as plain strings rather than enums.
 */
package com.dalvevel.templecast.state

/**
 * Being a data class, two snapshots are equal when every field matches, and copy(...) gives a
 * changed snapshot. The constructor checks no ranges or pairings, so backoffMinMs and backoffMaxMs
 * keep whatever values the caller passes.
 */
data class SettingsSnapshot(
    val deviceName: String = "TempleCast",
    val language: String = "en",
    val theme: String = "AUTO",
    val keepAwake: Boolean = true,

    val imageFit: String = "contain",
    val outputWidth: Int = 1280,
    val outputHeight: Int = 720,
    val frameRate: Int = 30,

    val abrEnabled: Boolean = true,
    val maxRung: String = "Q1",
    val minRung: String = "Q5",
    val aggressiveness: String = "BALANCED",

    val codec: String = "H264",
    val srtLatencyMs: Int = 250,

    val roomVolume: Int = 80,
    val kathaAudioSource: String = "VMIX_MICS",
    val audioBitrateKbps: Int = 128,

    val wsPort: Int = 8765,
    val httpPort: Int = 8080,
    val srtPort: Int = 8890,
    val mdnsEnabled: Boolean = true,

    val autoThumbnails: Boolean = true,
    val companion720p: Boolean = false,
    val autoAcceptKnown: Boolean = true,
    val requireApprovalNew: Boolean = false,
    val autoShareOnLaunch: Boolean = true,

    val rideThroughSecs: Int = 8,
    val catchUpMode: String = "CATCH_UP",
    val adaptiveBuffer: Boolean = true,
    val waitingGraceMs: Int = 1500,
    val latencyTargetMs: Int = 600,
    val backoffMinMs: Int = 1000,
    val backoffMaxMs: Int = 5000,
    val clockSamples: Int = 7,
    val driftCorrection: Boolean = false,

    val statsOverlay: Boolean = false
)
