/*
 * Defines the payload-free cast message serialized under the name startShare.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@[Serializable SerialName("startShare")]
data object StartShare : CastMessage
