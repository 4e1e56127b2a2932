/*
 * Converts cast messages to JSON text and back, naming each message's kind in a "type" field such
 * as "prebuffer".
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.json.Json

/** JSON encoding and decoding of cast messages. */
object Protocol {
    const val WS_PATH = "/cast"

    val json: Json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    fun encode(msg: CastMessage): String =
        json.encodeToString(CastMessage.serializer(), msg)

    /**
     * Returns null instead of throwing on malformed text or an unrecognised "type", so every
     * caller must handle null.
     */
    fun decode(text: String): CastMessage? = try {
        json.decodeFromString(CastMessage.serializer(), text)
    } catch (e: Exception) { null }
}
