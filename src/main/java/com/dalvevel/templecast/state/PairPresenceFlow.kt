package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits true whenever a pair is present, false otherwise. */
private class PairPresenceFlow(val source: Flow<Pair<String, String>?>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Only nullness counts; the pair's contents never change the result.
        source.collect(PairPresenceCollector(downstream = collector))
    }
}
