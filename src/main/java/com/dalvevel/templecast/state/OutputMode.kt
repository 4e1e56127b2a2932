/*
 * Names three output modes, IDLE, FILE and LIVE, that OutputState carries in its mode field.
 */
package com.dalvevel.templecast.state

enum class OutputMode { IDLE, FILE, LIVE }
