/*
 * Holds a participant's id, name and role as a kotlinx-serializable data class.
 */
package com.dalvevel.templecast.net

import kotlinx.serialization.Serializable

@Serializable
data class Participant(val id: String, val name: String, val role: String)
