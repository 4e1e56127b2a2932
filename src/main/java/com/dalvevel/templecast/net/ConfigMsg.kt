package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Configuration message carrying a JSON object. */
@Serializable @SerialName("config") data class ConfigMsg(val config: JsonObject) : CastMessage
