/*
 * Defines the payload-free cast message serialized under the name stop.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@[Serializable SerialName("stop")]
data object Stop : CastMessage
