package com.dalvevel.templecast.state

import com.dalvevel.templecast.server.ServerManager

// Joins the registry's client count and the started flag into the hub's connection state.
fun connectionCombiner(srv: ServerManager): suspend (Int, Boolean) -> ConnectionState =
    { count, started -> connectionStateOf(srv, count).copy(started = started) }
