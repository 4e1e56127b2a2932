/*
 * Serializable setIdleImage message carrying a single image url as a plain string.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("setIdleImage")
data class SetIdleImage(val url: String) : CastMessage
