package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

// Waits for the first non-null name advertised by the current server.
suspend fun firstAdvertisedName(): String {
    // transformLatest drops the previous server's names once a new server arrives; null servers
    // are skipped.
    val flow = CastRuntime.server.filterNotNull().transformLatest { emitAll(it.advertisedName) }
    return flow.filterNotNull().first()
}
