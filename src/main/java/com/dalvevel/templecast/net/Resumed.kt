/*
 * Declares the CastMessage with serial name "resumed", which carries one Long position.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("resumed")
data class Resumed(val position: Long) : CastMessage
