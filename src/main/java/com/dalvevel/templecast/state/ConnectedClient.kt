package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.CastMessage
import kotlinx.coroutines.channels.Channel

/** Live connection state for one connected device. */
class ConnectedClient(
    val clientId: String,
    val version: String,
    val caps: List<String>,
    val ip: String = "",
    /** Outbound messages queued for this device. */
    val outbound: Channel<CastMessage> = Channel(Channel.BUFFERED),
) {
    val connectedAt: Long = System.currentTimeMillis()
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile var lastState: String = "IDLE"
    @Volatile var health: Health = Health.OK
    @Volatile var readers: Int = 0
    @Volatile var offsetMs: Long = 0L
    /**
     * Starts at Long.MAX_VALUE so the first measured round trip is always smaller.
     */
    @Volatile var bestRttMs: Long = Long.MAX_VALUE
    /** Role taken from the first "role:" capability. Default "pc". */
    val role: String get() = caps.firstOrNull { it.startsWith("role:") }
        ?.removePrefix("role:") ?: "pc"
}
