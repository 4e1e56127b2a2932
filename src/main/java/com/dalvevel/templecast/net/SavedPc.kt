/*
 * Declares a serializable host record in which port, code and label may be omitted, and a missing
 * label falls back to the host value.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.Serializable

@Serializable
data class SavedPc(val host: String, val port: Int = 8765, val code: String = "", val label: String = host)
