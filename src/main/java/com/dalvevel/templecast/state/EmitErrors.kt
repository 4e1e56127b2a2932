/*
 * Relays the dialer's errors map flow, or emits one empty map if the manager or its dialer is
 * null.
 */
package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Map<String, String>>.emitErrors(manager: ServerManager?) {
    emitAll(manager?.dialer?.errors ?: flowOf(emptyMap()))
}
