package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Starts a live stream targeting [url]; [hasAudio] defaults to true. */
@Serializable
@SerialName("liveStart")
data class LiveStart(val url: String, val hasAudio: Boolean = true) : CastMessage
