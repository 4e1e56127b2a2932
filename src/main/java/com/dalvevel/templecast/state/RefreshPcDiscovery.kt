package com.dalvevel.templecast.state

// Re-runs PC discovery on demand
suspend fun refreshPcDiscovery() {
    // Called without catching, so any exception from sweepNow reaches the caller.
    CastRuntime.pcDiscovery.sweepNow()
}
