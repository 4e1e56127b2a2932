/*
 * Serializable "welcome" CastMessage; deviceId has a default, so encoded input without it still
 * decodes.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("welcome")
@Serializable
data class Welcome(
    val accepted: Boolean,
    val serverTime: Long,
    val deviceId: String = ""
) : CastMessage
