/*
 * Holds the shared path string "/cast" as a compile-time constant.
 */
package com.dalvevel.templecast.net

object CastPaths {
    /**
     * Being const, WS can be used where only constant expressions are allowed, such as annotation
     * arguments.
     */
    const val WS = "/cast"
}
