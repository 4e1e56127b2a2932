/*
 * Runs an embedded Ktor CIO server that listens on every interface and admits WebSocket clients at
 * the cast path only after a Hello/Welcome handshake. Each socket must first send a text frame
 * that decodes to Hello, and every socket gets a Welcome back, whether or not it is admitted.
 * Admitted sockets get the shared registry, the session table and the constructor's callbacks. The
 * engine field is the only state: start creates it once, and stop clears it so that a later start
 * can bind again.
 */
package com.dalvevel.templecast.server

import android.util.Log
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.NsdRegistrar
import com.dalvevel.templecast.net.Protocol
import com.dalvevel.templecast.net.SessionTable
import com.dalvevel.templecast.net.Welcome
import com.dalvevel.templecast.net.runCastSession
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.ClientRegistry
import com.dalvevel.templecast.state.ConnectedClient
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.withTimeout

/**
 * LAN hub: Ktor CIO + WebSocket at `/cast`. Performs the Hello/Welcome
 * handshake, then hands the socket to the shared [runCastSession] loop
 * with `tag = TAG`.
 */
class CastServer(
    private val port: Int = 8765,
    private val registry: ClientRegistry,
    private val table: SessionTable,
    private val accept: (Hello) -> Boolean = { true },
    private val onMessage: (String, CastMessage) -> Unit = { _, _ -> },
    private val onConnected: (ConnectedClient) -> Unit = {},
    private val onDisconnected: (String) -> Unit = {},
) {
    // Null means the server is not running; start and stop both depend on this.
    private var engine: EmbeddedServer<*, *>? = null

    fun start() {
        // A second start while running does nothing, so the port is never bound twice.
        if (engine != null) return
        engine = embeddedServer(CIO, host = "0.0.0.0", port = port) {
            install(WebSockets)
            routing {
                webSocket(PATH) {
                    // The first text frame must arrive within 10 s; anything else counts as no Hello.
                    val firstText = runCatching {
                        withTimeout(10_000) { (incoming.receive() as? Frame.Text)?.readText() }
                    }.getOrNull()
                    // A binary frame, text that fails to decode, or a message of another type all
                    // end up null here and are treated as no Hello.
                    val hello = firstText?.let { Protocol.decode(it) } as? Hello
                    if (hello == null) {
                        // A client that sent no valid Hello still gets a Welcome with false before
                        // the close.
                        send(Protocol.encode(Welcome(false, System.currentTimeMillis(), NsdRegistrar.stableId(CastRuntime.appContext))))
                        close(); return@webSocket
                    }
                    // The accept callback alone decides admission; by default it admits every
                    // Hello.
                    val ok = accept(hello)
                    send(Protocol.encode(Welcome(ok, System.currentTimeMillis(), NsdRegistrar.stableId(CastRuntime.appContext))))
                    if (!ok) { close(); return@webSocket }

                    // This falls back to remoteHost when remoteAddress is missing or blank, so the
                    // IP may still end up empty.
                    val ip = runCatching { call.request.origin.remoteAddress }.getOrNull().orEmpty()
                        .ifBlank { runCatching { call.request.origin.remoteHost }.getOrDefault("") }

                    runCastSession(
                        hello = hello, remoteIp = ip,
                        registry = registry, table = table,
                        onMessage = onMessage,
                        onConnected = onConnected, onDisconnected = onDisconnected,
                        tag = TAG,
                    )
                }
            }
        }.also { it.start(wait = false) }
        // Because start(wait = false) does not block, this is logged once the engine has been
        // started, not once a client connects.
        Log.i(TAG, "CastServer listening on :$port$PATH")
    }

    fun stop() {
        // Ktor's stop gives in-flight calls a 500 ms grace period and forces shutdown after 1000
        // ms.
        engine?.stop(500, 1000)
        engine = null
    }

    companion object {
        const val PATH = "/cast"
        private const val TAG = "CastServer"
    }
}
