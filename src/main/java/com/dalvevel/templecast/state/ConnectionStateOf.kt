package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager

fun connectionStateOf(srv: ServerManager, clientCount: Int): ConnectionState {
    val pcs = srv.registry.all().filter { it.role == "pc" }
    val client = pcs.maxByOrNull { it.connectedAt }  // most-recently-connected PC; null when no PC

    val pcIp = client?.ip ?: ""
    // The peer's self-reported "name:" cap, else its client id, else "".
    val pcName = client?.caps?.firstOrNull { it.startsWith("name:") }?.removePrefix("name:") ?: client?.clientId ?: ""
    // Health is OK whenever clientCount > 0, even with no "pc"-role client, leaving name and IP
    // empty.
    return ConnectionState(true, clientCount, if (clientCount > 0) Health.OK else Health.WAITING, pcName, pcIp)
}
