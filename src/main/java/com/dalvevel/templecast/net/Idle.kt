/*
 * Declares idle, a singleton message without fields, serialized under the name idle.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("idle")
data object Idle : CastMessage
