/*
 * A CastMessage tagged "relayInfo"; a missing egress field decodes as an empty list.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("relayInfo")
data class RelayInfo(
    val readers: Int,
    val egress: List<String> = emptyList()
) : CastMessage
