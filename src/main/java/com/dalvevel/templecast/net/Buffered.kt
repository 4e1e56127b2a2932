/*
 * Declares a CastMessage subtype that pairs a URL with a ready flag.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded polymorphically as CastMessage, the serial name "buffered" identifies this type.
 */
@Serializable
@SerialName("buffered")
data class Buffered(val url: String, val ready: Boolean) : CastMessage
