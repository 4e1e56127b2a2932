package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Error message with a code and a text. */
@Serializable @SerialName("error") data class ErrorMsg(val code: String, val msg: String) : CastMessage
