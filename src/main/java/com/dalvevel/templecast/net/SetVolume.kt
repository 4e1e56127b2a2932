/*
 * Serializable setVolume message carrying an integer value, with no range check here.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("setVolume")
data class SetVolume(val value: Int) : CastMessage
