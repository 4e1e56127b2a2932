package com.dalvevel.templecast.net

/** A TempleCast receiver address: display name, host and port. */
data class PcEndpoint(
    val name: String,
    val host: String,
    val port: Int,
)
