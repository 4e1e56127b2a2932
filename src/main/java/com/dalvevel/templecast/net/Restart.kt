/*
 * A single-field CastMessage serialized under the type name "restart", holding one string.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("restart")
data class Restart(
    val what: String
) : CastMessage
