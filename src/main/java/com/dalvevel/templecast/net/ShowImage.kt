/*
 * Serializable showImage message with an image url, and a fit that defaults to contain when absent
 * on decode.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("showImage")
data class ShowImage(val url: String, val fit: String = "contain") : CastMessage
