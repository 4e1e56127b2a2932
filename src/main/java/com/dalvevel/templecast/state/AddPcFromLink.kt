package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.SavedPc

// Saves a PC taken from a pairing link.
suspend fun addPcFromLink(pc: SavedPc) {
    // Saved exactly as given; unlike addPc, the code is not trimmed here.
    CastRuntime.savedPcs.save(pc)
}
