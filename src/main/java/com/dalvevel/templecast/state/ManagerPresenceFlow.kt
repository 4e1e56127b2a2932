package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true whenever a server manager is present, false otherwise. */
internal class ManagerPresenceFlow(val source: Flow<ServerManager?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh collection of source; nothing is shared between collectors.
        source.collect(ManagerPresenceCollector(downstream = collector))
    }
}
