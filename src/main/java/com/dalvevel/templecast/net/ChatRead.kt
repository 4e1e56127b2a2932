package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Receipt from a chat recipient marking the message read.
 */
@Serializable
@SerialName("chatRead")
data class ChatRead(val id: String, val by: String) : CastMessage
