/*
 * Persists the app's settings in a Preferences DataStore and exposes them as a stream of immutable
 * SettingsSnapshot values. Writes go through three typed setters that take a raw key name. Reads
 * come from the DataStore data flow, which is mapped through toSnapshot. That mapping looks up
 * each key in SettingsKeys and uses the SettingsSnapshot default when a key is absent. Absent keys
 * fall back this way, so a never-written store still produces a complete snapshot.
 */
package com.dalvevel.templecast.state

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps a single DataStore per process for this file name, so
 * every SettingsStore instance reads and writes the same underlying store.
 */
private val Context.settingsStore by preferencesDataStore(name = "templecast_settings")

/** The app's own settings DataStore. */
private fun getDataStore(context: Context) = context.settingsStore

/**
 * A setter's key string must match a name in SettingsKeys, with the same value type, or toSnapshot
 * will never read it back. An unknown name is still stored but never appears in the snapshot.
 */
class SettingsStore(private val context: Context) {
    /**
     * Emits a new snapshot each time the stored preferences change, and every emission rebuilds
     * the whole snapshot. A collector therefore sees one emission per edit, even when only one
     * field differs.
     */
    val flow: Flow<SettingsSnapshot> = getDataStore(context).data.map { it.toSnapshot() }

    /**
     * For example, setString("theme", x) pairs with SettingsKeys.theme, because
     * stringPreferencesKey("theme") builds the same key by name.
     */
    suspend fun setString(key: String, value: String) { edit { it[stringPreferencesKey(key)] = value } }
    /**
     * Use this only for names declared with intPreferencesKey in SettingsKeys, such as "wsPort" or
     * "frameRate".
     */
    suspend fun setInt(key: String, value: Int) { edit { it[intPreferencesKey(key)] = value } }
    /**
     * Use this only for names declared with booleanPreferencesKey in SettingsKeys, such as
     * "keepAwake".
     */
    suspend fun setBool(key: String, value: Boolean) { edit { it[booleanPreferencesKey(key)] = value } }

    /**
     * Runs the block inside a DataStore edit transaction, which suspends until the change has been
     * written. The flow then emits the updated snapshot.
     */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        getDataStore(context).edit { block(it) }
    }

    private fun Preferences.toSnapshot(): SettingsSnapshot {
        // A fresh default instance supplies the fallback for each missing key. This keeps the
        // defaults in one place, the SettingsSnapshot constructor, rather than repeating them
        // here.
        val defaults = SettingsSnapshot()
        // Each field is read independently. A store holding only "theme" produces that stored
        // theme, and every other field keeps its default.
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
     * Each key's string name is what is persisted. Renaming one makes previously saved values
     * unreachable, and those fields read as their defaults.
     */
    private object SettingsKeys {
        val deviceName = stringPreferencesKey("deviceName")
        val language = stringPreferencesKey("language")
        val theme = stringPreferencesKey("theme")
        val keepAwake = booleanPreferencesKey("keepAwake")
        val imageFit = stringPreferencesKey("imageFit")
        val outputWidth = intPreferencesKey("outputWidth")
        val outputHeight = intPreferencesKey("outputHeight")
        val frameRate = intPreferencesKey("frameRate")
        val abrEnabled = booleanPreferencesKey("abrEnabled")
        /**
         * Rung levels are stored as strings rather than ints.
         */
        val maxRung = stringPreferencesKey("maxRung")
        val minRung = stringPreferencesKey("minRung")
        val aggressiveness = stringPreferencesKey("aggressiveness")
        val codec = stringPreferencesKey("codec")
        val srtLatencyMs = intPreferencesKey("srtLatencyMs")
        val roomVolume = intPreferencesKey("roomVolume")
        val kathaAudioSource = stringPreferencesKey("kathaAudioSource")
        val audioBitrateKbps = intPreferencesKey("audioBitrateKbps")
        val wsPort = intPreferencesKey("wsPort")
        val httpPort = intPreferencesKey("httpPort")
        val srtPort = intPreferencesKey("srtPort")
        val mdnsEnabled = booleanPreferencesKey("mdnsEnabled")
        val autoThumbnails = booleanPreferencesKey("autoThumbnails")
        val companion720p = booleanPreferencesKey("companion720p")
        val autoAcceptKnown = booleanPreferencesKey("autoAcceptKnown")
        val requireApprovalNew = booleanPreferencesKey("requireApprovalNew")
        val autoShareOnLaunch = booleanPreferencesKey("autoShareOnLaunch")
        /**
         * The names of the time-based keys carry their units: seconds for ride-through,
         * milliseconds for the grace, latency and backoff keys.
         */
        val rideThroughSecs = intPreferencesKey("rideThroughSecs")
        val catchUpMode = stringPreferencesKey("catchUpMode")
        val adaptiveBuffer = booleanPreferencesKey("adaptiveBuffer")
        val waitingGraceMs = intPreferencesKey("waitingGraceMs")
        val latencyTargetMs = intPreferencesKey("latencyTargetMs")
        /**
         * backoffMinMs and backoffMaxMs are stored separately, and this code does not check that
         * the minimum stays at or below the maximum.
         */
        val backoffMinMs = intPreferencesKey("backoffMinMs")
        val backoffMaxMs = intPreferencesKey("backoffMaxMs")
        val clockSamples = intPreferencesKey("clockSamples")
        val driftCorrection = booleanPreferencesKey("driftCorrection")
        val statsOverlay = booleanPreferencesKey("statsOverlay")
    }
}
