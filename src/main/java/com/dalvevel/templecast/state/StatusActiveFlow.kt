package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true while the status is "live" or "connecting". */
internal class StatusActiveFlow(val source: Flow<String?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect subscribes to source again; no value is cached between collectors.
        source.collect(StatusActiveCollector(downstream = collector))
    }
}
