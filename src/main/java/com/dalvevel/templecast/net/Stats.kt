/*
 * Defines the stats cast message, carrying untyped JSON objects for mpv and relay that are null
 * when missing.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@[Serializable SerialName("stats")]
data class Stats(val mpv: JsonObject? = null, val relay: JsonObject? = null) : CastMessage
