/*
 * Defines the state cast message; url and position fall back to null and zero when absent from
 * decoded input.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@[Serializable SerialName("state")]
data class State(val current: String, val url: String? = null, val position: Long = 0) 
    : CastMessage
