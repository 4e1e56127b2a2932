/*
 * Declares the CastMessage that is serialized as "ping", holding a single Long t.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("ping")
data class Ping(val t: Long) : CastMessage
