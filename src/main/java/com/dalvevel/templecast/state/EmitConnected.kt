/*
 * Relays the dialer's connected flow, or emits one empty set if the manager or its dialer is null.
 */
package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Set<String>>.emitConnected(manager: ServerManager?) {
    emitAll(manager?.dialer?.connected ?: flowOf(emptySet()))
}
