/*
 * Keeps connected sessions keyed by client id, publishes their number as a StateFlow, and delivers
 * messages by queuing them on each session's outbound channel.
 */
package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.CastMessage
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Thread-safe registry of connected sessions, with a reactive count. */
class ClientRegistry {
    private val clients = ConcurrentHashMap<String, ConnectedClient>()
    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count

    fun add(client: ConnectedClient) {
        clients[client.clientId] = client
        // The count is recomputed from the map's size after each change, so re-adding an existing
        // id replaces that entry and leaves the count unchanged.
        _count.update { clients.size }
    }

    fun remove(clientId: String) {
        clients.remove(clientId)
        _count.update { clients.size }
    }

    fun get(clientId: String): ConnectedClient? = clients[clientId]
    fun all(): Collection<ConnectedClient> = clients.values
    fun roles(): Set<String> = clients.values.map { it.role }.toSet()

    /** Fan a message out to every connected session's writer (non-blocking). */
    suspend fun broadcast(msg: CastMessage) {
        // trySend never suspends, so a session whose channel is full or closed just misses this
        // message.
        clients.values.forEach { it.outbound.trySend(msg) }
    }

    fun sendToRoles(targets: Set<String>, msg: CastMessage) {
        clients.values.filter { it.role in targets }.forEach { it.outbound.trySend(msg) }
    }
}
