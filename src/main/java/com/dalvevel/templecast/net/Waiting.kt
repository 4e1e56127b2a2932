/*
 * Serializable CastMessage carrying a reason string, under the serial name "waiting".
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("waiting")
@Serializable
data class Waiting(val reason: String) : CastMessage
