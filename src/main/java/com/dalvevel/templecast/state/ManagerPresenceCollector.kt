/*
 * Maps each incoming server manager value to whether it is non-null and forwards that Boolean
 * downstream.
 */
package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.flow.FlowCollector

internal class ManagerPresenceCollector(val downstream: FlowCollector<Boolean>) :
    FlowCollector<ServerManager?> {
    override suspend fun emit(value: ServerManager?) {
        downstream.emit(value != null)
    }
}
