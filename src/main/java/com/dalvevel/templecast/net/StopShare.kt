/*
 * Defines the payload-free cast message serialized under the name stopShare.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@[Serializable SerialName("stopShare")]
data object StopShare : CastMessage
