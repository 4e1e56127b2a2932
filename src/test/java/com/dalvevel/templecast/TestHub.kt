/*
 * Test helpers that run the hub as the app does and talk to it. waitFor polls a probe while
 * advancing Robolectric's main looper; TestHub creates CastService, waits until CastRuntime shows
 * a running server, and opens WebSocket sessions to it. The session extensions encode and decode
 * CastMessage frames through Protocol. A test builds TestHub, joins, and calls stop at the end.
 */
package com.dalvevel.templecast

import android.os.Looper
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.Protocol
import com.dalvevel.templecast.server.ServerManager
import com.dalvevel.templecast.service.CastService
import com.dalvevel.templecast.state.CastRuntime
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Waits for [probe] while the main looper and its clock run on in step with real time. */
fun <T : Any> waitFor(what: String, ms: Long = 10_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        // The probe runs before any sleep, so a condition already true returns at once.
        probe()?.let { return it }
        Thread.sleep(50)
        // Each round sleeps 50 ms of real time and advances the looper 50 ms, keeping posted work
        // in step with real sockets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    throw AssertionError("timed out waiting for $what")
}

/** The hub as the app runs it: CastService built as Android would, serving on 127.0.0.1. */
class TestHub {
    val service: ServiceController<CastService> = Robolectric.buildService(CastService::class.java).create()
    /**
     * Declared after service, so the server is awaited only once onCreate has run.
     */
    val server: ServerManager = waitFor("the hub") { CastRuntime.server.value?.takeIf { it.running } }
    val http = HttpClient(CIO) { install(WebSockets) }

    /** Joins the hub's /cast with a Hello of [role] and [name]. */
    fun join(id: String, role: String, name: String): DefaultWebSocketSession = runBlocking {
        http.webSocketSession("ws://127.0.0.1:8765/cast").also {
            it.send(Protocol.encode(Hello(id, "1", listOf("role:$role", "name:$name"))))
        }
    }

    fun stop() {
        service.destroy()
        http.close()
    }
}

fun DefaultWebSocketSession.next(): CastMessage = runBlocking {
    // Throws on a 5 s timeout, on a non-text frame, when decode returns null, and with
    // ClosedReceiveChannelException once the session ends.
    withTimeout(5_000) { Protocol.decode((incoming.receive() as Frame.Text).readText())!! }
}

inline fun <reified T : CastMessage> DefaultWebSocketSession.nextOf(): T {
    // Drops messages of other types; it has no limit of its own and stops only when next throws.
    while (true) { val m = next(); if (m is T) return m }
}

fun DefaultWebSocketSession.say(msg: CastMessage) = runBlocking { send(Protocol.encode(msg)) }
