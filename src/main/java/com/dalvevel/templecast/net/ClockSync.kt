package com.dalvevel.templecast.net

import kotlin.ranges.coerceAtLeast

/**
 * Computes clock offset from a single ping/pong sample. [t0] and [t3] are the
 * send and receive times on this side; [clientTime] is the other side's time.
 * offsetMs is [clientTime] minus the midpoint of [t0] and [t3]; rttMs is the
 * round trip, never negative.
 */
object ClockSync {
    data class Sample(val offsetMs: Long, val rttMs: Long)

    fun sample(t0: Long, t3: Long, clientTime: Long): Sample {
        val rtt = (t3 - t0).coerceAtLeast(0)
        /**
         * Takes the midpoint as the other side's send moment; t0=100, t3=140, clientTime=500 gives
         * offset 380.
         */
        val offset = clientTime - (t0 + t3) / 2
        return Sample(offset, rtt)
    }
}
