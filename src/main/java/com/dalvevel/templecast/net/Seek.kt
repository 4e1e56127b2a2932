/*
 * Declares the CastMessage with serial name "seek", which carries one Long position.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("seek")
data class Seek(val position: Long) : CastMessage
