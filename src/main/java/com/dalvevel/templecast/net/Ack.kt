package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Acknowledges the message named by [of]; [ok] tells whether it succeeded.
 */
@Serializable @SerialName("ack") data class Ack(val of: String, val ok: Boolean) : CastMessage
