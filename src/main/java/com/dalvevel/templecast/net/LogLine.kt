package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single log line with its level and timestamp. */
@Serializable @SerialName("logLine")
data class LogLine(
    val level: String,
    val text: String,
    val ts: Long = 0L,
) : CastMessage
