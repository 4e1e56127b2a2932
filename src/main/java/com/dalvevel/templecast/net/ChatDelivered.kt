package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Receipt confirming delivery of the chat message [id]; [by] names the recipient.
 */
@Serializable
@SerialName("chatDelivered")
data class ChatDelivered(val id: String, val by: String) : CastMessage
