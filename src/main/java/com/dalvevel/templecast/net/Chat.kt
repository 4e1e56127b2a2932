/*
 * Carries one chat message as a CastMessage, serialized under the name "chat".
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing to field decodes as "all", and a missing ts decodes as 0.
 */
@Serializable
@SerialName("chat")
data class Chat(
    val sender: String,
    val text: String,
    val ts: Long = 0,
    val to: String = "all",
    val from: String = "",
    val id: String = "",
) : CastMessage
