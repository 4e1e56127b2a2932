package com.dalvevel.templecast.state

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsStore(private val context: Context) {
    /**
     * Every emission rebuilds the whole snapshot, so any change to any key emits a complete new
     * SettingsSnapshot.
     */
    val flow: Flow<SettingsSnapshot> = getDataStore(context).data.map { it.toSnapshot() }

    /**
     * The key name is a raw string, so nothing links it to SettingsKeys. A name missing from that
     * object is persisted but never appears in the snapshot. Callers must also use the setter
     * whose type matches that name's key in SettingsKeys.
     */
    suspend fun setString(key: String, value: String) { edit { it[PreferencesKeys.stringKey(key)] = value } }
    suspend fun setInt(key: String, value: Int) { edit { it[PreferencesKeys.intKey(key)] = value } }
    suspend fun setBool(key: String, value: Boolean) { edit { it[PreferencesKeys.booleanKey(key)] = value } }

    /**
     * Each DataStore edit is one atomic read-modify-write. Separate set calls are therefore
     * separate transactions, and the flow can emit between them, for example between setting
     * backoffMinMs and backoffMaxMs.
     */
    private suspend fun edit(block: MutablePreferences.() -> Unit) {
        getDataStore(context).edit { it.block() }
    }

    /**
     * A key that is absent falls back to the value from a default SettingsSnapshot(). Only a
     * missing key triggers this: a stored empty string, zero or false is kept as it is. No range
     * checks happen here, so stored ports, rungs or backoff bounds arrive unvalidated.
     */
    private fun Preferences.toSnapshot(): SettingsSnapshot {
        val defaults = SettingsSnapshot()
        return SettingsSnapshot(
            deviceName = this[SettingsKeys.deviceName] ?: defaults.deviceName,
            language = this[SettingsKeys.language] ?: defaults.language,
            theme = this[SettingsKeys.theme] ?: defaults.theme,
            keepAwake = this[SettingsKeys.keepAwake] ?: defaults.keepAwake,
            imageFit = this[SettingsKeys.imageFit] ?: defaults.imageFit,
            outputWidth = this[SettingsKeys.outputWidth] ?: defaults.outputWidth,
            outputHeight = this[SettingsKeys.outputHeight] ?: defaults.outputHeight,
            frameRate = this[SettingsKeys.frameRate] ?: defaults.frameRate,
            abrEnabled = this[SettingsKeys.abrEnabled] ?: defaults.abrEnabled,
            maxRung = this[SettingsKeys.maxRung] ?: defaults.maxRung,
            minRung = this[SettingsKeys.minRung] ?: defaults.minRung,
            aggressiveness = this[SettingsKeys.aggressiveness] ?: defaults.aggressiveness,
            codec = this[SettingsKeys.codec] ?: defaults.codec,
            srtLatencyMs = this[SettingsKeys.srtLatencyMs] ?: defaults.srtLatencyMs,
            roomVolume = this[SettingsKeys.roomVolume] ?: defaults.roomVolume,
            kathaAudioSource = this[SettingsKeys.kathaAudioSource] ?: defaults.kathaAudioSource,
            audioBitrateKbps = this[SettingsKeys.audioBitrateKbps] ?: defaults.audioBitrateKbps,
            wsPort = this[SettingsKeys.wsPort] ?: defaults.wsPort,
            httpPort = this[SettingsKeys.httpPort] ?: defaults.httpPort,
            srtPort = this[SettingsKeys.srtPort] ?: defaults.srtPort,
            mdnsEnabled = this[SettingsKeys.mdnsEnabled] ?: defaults.mdnsEnabled,
            autoThumbnails = this[SettingsKeys.autoThumbnails] ?: defaults.autoThumbnails,
            companion720p = this[SettingsKeys.companion720p] ?: defaults.companion720p,
            autoAcceptKnown = this[SettingsKeys.autoAcceptKnown] ?: defaults.autoAcceptKnown,
            requireApprovalNew = this[SettingsKeys.requireApprovalNew] ?: defaults.requireApprovalNew,
            autoShareOnLaunch = this[SettingsKeys.autoShareOnLaunch] ?: defaults.autoShareOnLaunch,
            rideThroughSecs = this[SettingsKeys.rideThroughSecs] ?: defaults.rideThroughSecs,
            catchUpMode = this[SettingsKeys.catchUpMode] ?: defaults.catchUpMode,
            adaptiveBuffer = this[SettingsKeys.adaptiveBuffer] ?: defaults.adaptiveBuffer,
            waitingGraceMs = this[SettingsKeys.waitingGraceMs] ?: defaults.waitingGraceMs,
            latencyTargetMs = this[SettingsKeys.latencyTargetMs] ?: defaults.latencyTargetMs,
            backoffMinMs = this[SettingsKeys.backoffMinMs] ?: defaults.backoffMinMs,
            backoffMaxMs = this[SettingsKeys.backoffMaxMs] ?: defaults.backoffMaxMs,
            clockSamples = this[SettingsKeys.clockSamples] ?: defaults.clockSamples,
            driftCorrection = this[SettingsKeys.driftCorrection] ?: defaults.driftCorrection,
            statsOverlay = this[SettingsKeys.statsOverlay] ?: defaults.statsOverlay,
        )
    }

    /**
     * These names are the on-disk identity of each setting. Renaming one orphans its stored value,
     * and the snapshot then silently reverts that field to its default. Changing a key's type
     * under the same name leaves stored data of the old type behind.
     */
    private object SettingsKeys {
        val deviceName = PreferencesKeys.stringKey("deviceName")
        val language = PreferencesKeys.stringKey("language")
        val theme = PreferencesKeys.stringKey("theme")
        val keepAwake = PreferencesKeys.booleanKey("keepAwake")
        val imageFit = PreferencesKeys.stringKey("imageFit")
        val outputWidth = PreferencesKeys.intKey("outputWidth")
        val outputHeight = PreferencesKeys.intKey("outputHeight")
        val frameRate = PreferencesKeys.intKey("frameRate")
        val abrEnabled = PreferencesKeys.booleanKey("abrEnabled")
        val maxRung = PreferencesKeys.stringKey("maxRung")
        val minRung = PreferencesKeys.stringKey("minRung")
        val aggressiveness = PreferencesKeys.stringKey("aggressiveness")
        val codec = PreferencesKeys.stringKey("codec")
        val srtLatencyMs = PreferencesKeys.intKey("srtLatencyMs")
        val roomVolume = PreferencesKeys.intKey("roomVolume")
        val kathaAudioSource = PreferencesKeys.stringKey("kathaAudioSource")
        val audioBitrateKbps = PreferencesKeys.intKey("audioBitrateKbps")
        val wsPort = PreferencesKeys.intKey("wsPort")
        val httpPort = PreferencesKeys.intKey("httpPort")
        val srtPort = PreferencesKeys.intKey("srtPort")
        val mdnsEnabled = PreferencesKeys.booleanKey("mdnsEnabled")
        val autoThumbnails = PreferencesKeys.booleanKey("autoThumbnails")
        val companion720p = PreferencesKeys.booleanKey("companion720p")
        val autoAcceptKnown = PreferencesKeys.booleanKey("autoAcceptKnown")
        val requireApprovalNew = PreferencesKeys.booleanKey("requireApprovalNew")
        val autoShareOnLaunch = PreferencesKeys.booleanKey("autoShareOnLaunch")
        val rideThroughSecs = PreferencesKeys.intKey("rideThroughSecs")
        val catchUpMode = PreferencesKeys.stringKey("catchUpMode")
        val adaptiveBuffer = PreferencesKeys.booleanKey("adaptiveBuffer")
        val waitingGraceMs = PreferencesKeys.intKey("waitingGraceMs")
        val latencyTargetMs = PreferencesKeys.intKey("latencyTargetMs")
        val backoffMinMs = PreferencesKeys.intKey("backoffMinMs")
        val backoffMaxMs = PreferencesKeys.intKey("backoffMaxMs")
        val clockSamples = PreferencesKeys.intKey("clockSamples")
        val driftCorrection = PreferencesKeys.booleanKey("driftCorrection")
        val statsOverlay = PreferencesKeys.booleanKey("statsOverlay")
    }
}
