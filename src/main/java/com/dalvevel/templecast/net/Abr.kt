package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An adaptive-bitrate step: the chosen [rung] with its resolution and bitrate.
 */
@Serializable @SerialName("abr") data class Abr(val rung: String, val width: Int, val height: Int, val bitrateKbps: Int) : CastMessage
