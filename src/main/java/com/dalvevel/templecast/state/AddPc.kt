package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.SavedPc

// Adds a saved PC by typed host + port + pairing code.
suspend fun addPc(h: String, port: Int, code: String) {
    // The host doubles as the display name; only the code is trimmed.
    CastRuntime.savedPcs.save(SavedPc(h, port, code.trim(), h))
}
