package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request for the configuration. */
@Serializable @SerialName("getConfig") data object GetConfig : CastMessage
