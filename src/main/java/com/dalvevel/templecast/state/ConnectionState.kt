package com.dalvevel.templecast.state

/** Aggregate observable connection state. */
data class ConnectionState(
    val started: Boolean = false,
    val connectedClients: Int = 0,
    val health: Health = Health.OK,
    val pcName: String = "",
    val pcIp: String = "",
)
