/*
 * Health level used per connected client and in the aggregate ConnectionState.
 */
package com.dalvevel.templecast.state

enum class Health { OK, WAITING, ERROR }
