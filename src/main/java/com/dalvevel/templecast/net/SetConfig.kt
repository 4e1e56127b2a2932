/*
 * Serializable setConfig message that carries an arbitrary JSON object, kept untyped as a
 * JsonObject.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("setConfig")
data class SetConfig(val config: JsonObject) : CastMessage
