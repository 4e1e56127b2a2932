package com.dalvevel.templecast.state

import kotlinx.coroutines.flow.first

/**
 * Seeds PC discovery with the hosts of the last seen PCs; failures are ignored.
 */
suspend fun seedPcDiscovery() {
    // Any exception, including first() on an empty flow, is dropped silently.
    runCatching {
        val pcs = CastRuntime.lastSeenPcs.flow.first()
        CastRuntime.pcDiscovery.seedPrefixes(
            pcs.map { pc -> pc.host },
        )
    }
}
