package com.dalvevel.templecast.net

import android.util.Log
import com.dalvevel.templecast.state.ClientRegistry
import com.dalvevel.templecast.state.ConnectedClient
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Register a client over an open WebSocket and pump its messages until the socket closes.
 */
suspend fun DefaultWebSocketSession.runCastSession(
    hello: Hello,
    remoteIp: String,
    registry: ClientRegistry,
    table: SessionTable,
    onMessage: (clientId: String, msg: CastMessage) -> Unit,
    onConnected: (ConnectedClient) -> Unit,
    onDisconnected: (clientId: String) -> Unit,
    tag: String,
) {
    // Publish to the shared table and the registry BEFORE starting the send loop.
    table.claim(hello.clientId, this)
    val client = ConnectedClient(hello.clientId, hello.version, hello.caps, remoteIp)
    registry.add(client)
    onConnected(client)
    Log.i(tag, "Client connected: ${hello.clientId} v${hello.version} caps=${hello.caps} @$remoteIp")

    coroutineScope {
        val writer = launch {
            for (out in client.outbound) {
                if (!isActive) break
                send(Protocol.encode(out))
            }
        }
        try {
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    // Text that fails to decode is skipped and the session stays open.
                    val msg = Protocol.decode(frame.readText()) ?: continue
                    if (msg is Ping) {
                        // trySend never suspends, so a full or closed outbound channel drops the
                        // Pong instead of stalling the read loop.
                        client.outbound.trySend(Pong(msg.t, System.currentTimeMillis()))
                    } else {
                        onMessage(hello.clientId, msg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(tag, "Client ${hello.clientId} read loop ended: ${e.message}")
        } finally {
            // coroutineScope waits for every child, so the writer is cancelled here or the scope
            // would keep waiting on it.
            writer.cancel()
            client.outbound.close()
            // Identity-guarded release: only drop the table entry if it is still THIS session, so a
            // newer session sharing the clientId is not removed by this older session's teardown.
            // The registry entry and the disconnect callback follow the table, so a newer session
            // with the same clientId keeps both.
            if (table.releaseIfCurrent(hello.clientId, this@runCastSession)) {
                registry.remove(hello.clientId)
                onDisconnected(hello.clientId)
            }
            Log.i(tag, "Client disconnected: ${hello.clientId}")
        }
    }
}
