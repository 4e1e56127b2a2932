package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.PcEndpoint

// Previously seen PCs as endpoints, skipping hosts (case-insensitive) already in the
// discovered list, so one PC never shows twice.
fun knownPcs(lastSeen: List<LastSeenPc>, discovered: List<PcEndpoint>): List<PcEndpoint> {
    // Both sides are lowercased so host case never matters; ports aren't compared, so a discovered
    // host hides every port.
    val hosts = discovered.map { endpoint -> endpoint.host.lowercase() }.toSet()
    return lastSeen.filter { last -> last.host.lowercase() !in hosts }.map { last ->
        PcEndpoint(
            last.name,
            last.host,
            last.port
        )
    }
}
