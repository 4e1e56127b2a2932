package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.SavedPc

// Forgets a saved PC by its host and port.
suspend fun removePc(pc: SavedPc) {
    // Matched on host and port only; the pc's code and name are ignored.
    CastRuntime.savedPcs.remove(pc.host, pc.port)
}
