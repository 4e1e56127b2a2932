package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Announces the available roles and the participants present. */
@Serializable @SerialName("presence")
data class Presence(
    val roles: List<String> = emptyList(),
    val people: List<Participant> = emptyList(),
) : CastMessage
