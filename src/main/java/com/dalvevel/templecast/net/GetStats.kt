package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request for stats. */
@Serializable @SerialName("getStats") data object GetStats : CastMessage
