/*
 * Forwards true downstream for each non-null string pair and false for each null.
 */
package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.FlowCollector

internal class PairPresenceCollector(val downstream: FlowCollector<Boolean>) :
    FlowCollector<Pair<String, String>?> {
    override suspend fun emit(value: Pair<String, String>?) {
        downstream.emit(value != null)
    }
}
