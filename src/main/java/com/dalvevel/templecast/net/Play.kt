package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Play command for a URL; everything but `url` is optional. */
@Serializable @SerialName("play")
data class Play(
    val url: String,
    val startAt: Long = 0L,
    val position: Long = 0L,
    val loop: Boolean = false,
) : CastMessage
