/*
 * Declares the "pong" CastMessage, which holds two Long values, t and clientTime.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("pong")
data class Pong(val t: Long, val clientTime: Long) : CastMessage
