/*
 * Forwards true for the status strings "live" or "connecting", and false for any other value,
 * including null.
 */
package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.FlowCollector

internal class StatusActiveCollector(val downstream: FlowCollector<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        downstream.emit(value == "live" || value == "connecting")
    }
}
