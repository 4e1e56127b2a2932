package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cast message carrying the URL of a track to pre-buffer. */
@Serializable @SerialName("prebuffer")
data class Prebuffer(val url: String) : CastMessage
