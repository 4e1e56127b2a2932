package com.dalvevel.templecast.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// DataStore instance must be a top-level property delegated via `by
// preferencesDataStore`, which produces a per-Context singleton.
internal val Context.lastSeenStore: DataStore<Preferences> by preferencesDataStore("templecast_last_seen_pcs")

/**
 * The phone's memory of the PCs it has connected to, newest first, capped.
 * Stored as JSON in one DataStore.
 *
 *  - [forget] drops one from the list only
 *  - list capped at [KEEP]
 */
class LastSeenPcStore(private val context: Context) {

    /**
     * encodeDefaults keeps atMs in the JSON even when it is 0.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val ser = ListSerializer(LastSeenPc.serializer())

    /**
     * Unreadable JSON shows as an empty list rather than failing the flow. Sorting again keeps
     * newest-first order even if the stored order differs.
     */
    val flow: Flow<List<LastSeenPc>> =
        context.lastSeenStore.data.map { prefs ->
            runCatching { json.decodeFromString(ser, prefs[Keys.pcs] ?: "[]") }
                .getOrDefault(emptyList())
                .sortedByDescending { it.atMs }
        }

    /** Record a connection; the stored list stays newest first. */
    suspend fun remember(name: String, host: String, port: Int) {
        context.lastSeenStore.edit { prefs ->
            val list = runCatching {
                json.decodeFromString(ser, prefs[Keys.pcs] ?: "[]")
            }.getOrDefault(emptyList())
            // One entry per PC host: drop its old entry.
            val others = list.filterNot { it.host.equals(host, ignoreCase = true) }
            // New entry goes first, then the list is sorted by time and cut to KEEP. With 8 stored
            // and a new host, the oldest is dropped; a host seen again replaces its old entry, so
            // the list doesn't grow.
            val updated = (listOf(LastSeenPc(name = name, host = host, port = port, atMs = System.currentTimeMillis())) + others)
                .sortedByDescending { it.atMs }
                .take(KEEP)
            prefs[Keys.pcs] = json.encodeToString(ser, updated)
        }
    }

    /** Drop one PC (matched by host, ignoring case) from the list. */
    suspend fun forget(host: String) {
        context.lastSeenStore.edit { prefs ->
            val list = runCatching {
                // If the stored JSON can't be read, this writes back an empty list.
                json.decodeFromString(ser, prefs[Keys.pcs] ?: "[]")
            }.getOrDefault(emptyList())
            prefs[Keys.pcs] = json.encodeToString(
                ser, list.filterNot { it.host.equals(host, ignoreCase = true) })
        }
    }

    private companion object {
        const val KEEP = 8
    }

    private object Keys {
        val pcs = stringPreferencesKey("last_seen_pcs")
    }
}
