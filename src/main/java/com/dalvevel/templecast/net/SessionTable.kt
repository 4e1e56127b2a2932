package com.dalvevel.templecast.net

import io.ktor.websocket.DefaultWebSocketSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.cancel

/**
 * Session table keyed by client id. A client holds at most one session (the
 * last one claimed wins), and a session is only released by the holder of
 * the slot, so a replaced session cannot remove its successor.
 */
class SessionTable {
    private val sessions = ConcurrentHashMap<String, DefaultWebSocketSession>()

    /** Register [session] as [clientId]'s, cancelling whichever session held the slot. */
    fun claim(clientId: String, session: DefaultWebSocketSession) {
        // The new session is stored before the old one is cancelled, and runCatching stops a
        // failed cancel from escaping claim.
        sessions.put(clientId, session)?.let { stale ->
            runCatching { stale.cancel() }
        }
    }

    /** Drop [clientId]'s slot, but only if it still holds [session]. */
    fun releaseIfCurrent(clientId: String, session: DefaultWebSocketSession): Boolean {
        // One atomic remove-if-equal (sessions compare by reference), so a session claimed in
        // between is never dropped, and any session other than the stored one leaves the slot
        // untouched.
        return sessions.remove(clientId, session)
    }
}
