package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.PcEndpoint

// Remembers the PC as last seen. Best-effort persistence — a failure is ignored.
suspend fun pairWith(pc: PcEndpoint) {
    // Any exception from remember is swallowed; callers never learn whether saving failed.
    runCatching {
        CastRuntime.lastSeenPcs.remember(pc.name, pc.host, pc.port)
    }
}
