/*
 * Declares liveStop, a singleton message without fields, serialized under the name liveStop.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("liveStop")
data object LiveStop : CastMessage
