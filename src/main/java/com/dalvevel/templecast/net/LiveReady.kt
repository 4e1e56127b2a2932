/*
 * Declares the liveReady message, which reports success or failure through its single flag, ok.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("liveReady")
data class LiveReady(val ok: Boolean) : CastMessage
