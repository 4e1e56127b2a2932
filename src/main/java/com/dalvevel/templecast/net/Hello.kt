/*
 * Declares the serializable hello message carrying a client id, version and capability list, which
 * defaults to empty.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hello")
data class Hello(val clientId: String, val version: String, val caps: List<String> = emptyList()) : CastMessage
