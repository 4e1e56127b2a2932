/*
 * Defines a field-less CastMessage singleton whose serial name is "pause".
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pause") data object Pause: CastMessage
