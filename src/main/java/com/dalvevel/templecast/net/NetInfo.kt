package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Link health and screen state. */
@Serializable @SerialName("netInfo")
data class NetInfo(
    val linkMbps: Int,
    val ssid: String = "",
    val projectionGranted: Boolean = false,
    val screenOn: Boolean = true,
    val status: String = "",            // free-text status
    val rttMs: Int = -1,                // round-trip time in ms (-1 by default)
    val fps: Int = 0,
    val strained: Boolean = false,
    val batterySafe: Boolean = true,
) : CastMessage
