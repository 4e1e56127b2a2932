/*
 * Keeps the saved PC list as one Preferences DataStore string holding a JSON array of SavedPc.
 * flow decodes it on every change, while save and remove go through update, which decodes,
 * transforms and re-encodes inside one edit. Entries are matched by host, ignoring case, plus
 * port. The companion turns pairing links into SavedPc values without touching storage.
 */
package com.dalvevel.templecast.state

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.dalvevel.templecast.net.SavedPc

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

private val Context.pcStore by preferencesDataStore(name = "templecast_pcs")

/**
 * The list of saved PCs. Persisted as a JSON-encoded string in Preferences DataStore.
 */
class SavedPcStore(private val context: Context) {

    // ignoreUnknownKeys lets stored entries with fields SavedPc lacks still decode; encodeDefaults
    // writes every field, defaults included.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val listSerializer = ListSerializer(SavedPc.serializer())

    // Undecodable stored JSON yields an empty list instead of an error in the flow.
    val flow: Flow<List<SavedPc>> = context.pcStore.data.map { prefs ->
        prefs[Keys.pcs]
            ?.let { runCatching { json.decodeFromString(listSerializer, it) }.getOrDefault(emptyList()) }
            ?: emptyList()
    }

    suspend fun save(pc: SavedPc) {
        // Any entry with the same host and port is dropped first, so the saved PC ends up last in
        // the list.
        update { it.filterNot { x -> x.host.equals(pc.host, ignoreCase = true) && x.port == pc.port } + pc }
    }

    suspend fun remove(host: String, port: Int) {
        update { it.filterNot { x -> x.host.equals(host, ignoreCase = true) && x.port == port } }
    }

    // Decoding inside edit keeps the read, transform and write together as one edit; a corrupt
    // stored value is treated as empty and overwritten.
    private suspend fun update(block: (List<SavedPc>) -> List<SavedPc>) {
        context.pcStore.edit { prefs ->
            val current = prefs[Keys.pcs]
                ?.let { runCatching { json.decodeFromString(listSerializer, it) }.getOrDefault(emptyList()) }
                ?: emptyList()
            prefs[Keys.pcs] = json.encodeToString(listSerializer, block(current))
        }
    }

    companion object {
        /**
         * Parses a custom-scheme pairing deep link (templecast://pair?host=...&code=...).
         * Handles both `IP` and `IP:port`. Returns null on bad input instead of throwing.
         */
        fun parsePairLink(uri: String): SavedPc? {
            val parsed = runCatching { Uri.parse(uri) }.getOrNull() ?: return null
            if (!parsed.scheme.equals("templecast", ignoreCase = true)) return null
            if (parsed.host?.lowercase() != "pair") return null
            val hostPort = parsed.getQueryParameter("host")?.trim().orEmpty()
            if (hostPort.isEmpty()) return null
            val host = hostPort.substringBefore(':')
            val port = hostPort.substringAfter(':', "8765").toIntOrNull() ?: 8765
            val code = parsed.getQueryParameter("code")?.trim().orEmpty()
            return SavedPc(host, port, code, host)
        }
    }

    private object Keys {
        val pcs = stringPreferencesKey("saved_pcs")
    }
}
