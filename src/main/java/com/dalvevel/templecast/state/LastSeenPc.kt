package com.dalvevel.templecast.state

import kotlinx.serialization.Serializable

/**
 * One PC the phone has connected to: name + LAN host + port + when.
 */
@Serializable
data class LastSeenPc(
    val name: String,
    val host: String,
    val port: Int,
    val atMs: Long = 0L,
)
