/*
 * Holds one immutable output snapshot whose defaults give IDLE, no current item, position zero and
 * live false.
 */
package com.dalvevel.templecast.state

data class OutputState(
    val mode: OutputMode = OutputMode.IDLE,
    val currentItemId: String? = null,
    val positionMs: Long = 0L,
    val live: Boolean = false
)
