/*
 * Emits a ConnectionState built by connectionCombiner from the registry count, or one
 * ConnectionState(false) when the manager is null.
 */
package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<ConnectionState>.emitConnection(manager: ServerManager?) {
    emitAll(
        manager?.let {
            // flowOf(true) emits only once, so each later state follows a count change.
            combine(it.registry.count, flowOf(true), connectionCombiner(it))
        } ?: flowOf(
            ConnectionState(false),
        )
    )
}
