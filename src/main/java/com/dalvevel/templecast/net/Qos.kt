/*
 * Carries playback quality figures as a CastMessage, serialized under the type name "qos" for
 * polymorphic decoding.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("qos")
data class Qos(
    val bufferMs: Int,
    val underruns: Int,
    val droppedFrames: Int,
    val readers: Int,
    val cpu: Int,
    val link: String
) : CastMessage
