// Stand-in for the wall PC program: its dialable /cast WebSocket with the pairing-code check and
// /info, its answer to the UDP discover beacon, and its client that joins a hub's /cast instead.
// It speaks the hub's JSON wire protocol with its own code and serves on 127.0.0.1 only.
package stubs

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.isSuccess
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import io.ktor.client.engine.cio.CIO as ClientCIO
import io.ktor.client.plugins.websocket.WebSockets as ClientWebSockets
import io.ktor.server.cio.CIO as ServerCIO
import io.ktor.server.websocket.WebSockets as ServerWebSockets

/**
 * A wall PC named [name]: dialled on 127.0.0.1:[port] with the pairing [code], answering the
 * discover beacon on [beaconPort] (0 leaves the beacon off), or joining a hub with [join].
 * Every message it gets is printed and kept in [received].
 */
class WallPc(
    val name: String = "WallPC",
    val port: Int = 9765,
    val code: String = "1234",
    val beaconPort: Int = 8766,
) {
    val clientId = "pc-" + UUID.randomUUID().toString().take(8)

    /** Every message the hub sent, in order of arrival. */
    val received = CopyOnWriteArrayList<JsonObject>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http = HttpClient(ClientCIO) { install(ClientWebSockets) }
    private var server: EmbeddedServer<*, *>? = null
    private var beacon: DatagramSocket? = null
    @Volatile private var session: DefaultWebSocketSession? = null

    /** Serves `/cast` and `/info` on 127.0.0.1:[port] and starts the beacon answer. */
    fun start() {
        server = embeddedServer(ServerCIO, host = "127.0.0.1", port = port) {
            install(ServerWebSockets)
            // The code is checked before the upgrade, so a wrong one gets a plain 403.
            intercept(ApplicationCallPipeline.Plugins) {
                if (call.request.path() == "/cast" && call.request.queryParameters["code"] != code) {
                    println("[$name] refused /cast: wrong pairing code")
                    call.respond(HttpStatusCode.Forbidden)
                    finish()
                }
            }
            routing {
                get("/info") {
                    val info = buildJsonObject { put("ok", true); put("pc", name) }
                    call.respondText(info.toString(), ContentType.Application.Json)
                }
                webSocket("/cast") { talk() }
            }
        }.also { it.start(wait = false) }
        println("[$name] dialable on ws://127.0.0.1:$port/cast?code=$code")
        if (beaconPort > 0) answerBeacon()
    }

    /** Joins the hub's `/cast` on 127.0.0.1:[hubPort] as a client, dialling again when it drops. */
    fun join(hubPort: Int = 8765) {
        scope.launch {
            while (isActive) {
                runCatching { http.webSocket(host = "127.0.0.1", port = hubPort, path = "/cast") { talk() } }
                    .onFailure { if (isActive) println("[$name] join failed: ${it.message}") }
                delay(2_000)
            }
        }
    }

    /** Sends [msg] to the hub over the open link; prints a note when there is none. */
    fun send(msg: JsonObject) = runBlocking { say(msg) }

    /** Sends the message for a typed line: `chat TEXT`, `start`, `stop` or `qos`. */
    fun typed(line: String) {
        val word = line.substringBefore(' ')
        when (word) {
            "chat" -> send(buildJsonObject {
                put("type", "chat"); put("sender", name); put("text", line.substringAfter(' ', ""))
                put("ts", System.currentTimeMillis()); put("to", "all"); put("from", "pc")
                put("id", UUID.randomUUID().toString())
            })
            "start" -> send(buildJsonObject { put("type", "startShare") })
            "stop" -> send(buildJsonObject { put("type", "stopShare") })
            "qos" -> send(buildJsonObject {
                put("type", "qos"); put("bufferMs", 800); put("underruns", 0); put("droppedFrames", 3)
                put("readers", 1); put("cpu", 17); put("link", "wifi")
            })
            else -> println("[$name] type: chat TEXT | start | stop | qos")
        }
    }

    fun stop() {
        beacon?.close()
        server?.stop(200, 1000)
        scope.cancel()
        http.close()
    }

    /** Speaks Hello first, then answers Ping, shows what it is told to play or goes idle, and keeps the rest. */
    private suspend fun DefaultWebSocketSession.talk() {
        session = this
        val hello = buildJsonObject {
            put("type", "hello"); put("clientId", clientId); put("version", "stub-1")
            putJsonArray("caps") { add("role:pc"); add("name:$name") }
        }
        say(hello)
        try {
            for (frame in incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                received += msg
                println("[$name] <- $text")
                when (msg["type"]?.jsonPrimitive?.contentOrNull) {
                    "ping" -> say(buildJsonObject {
                        put("type", "pong"); put("t", msg["t"] ?: JsonPrimitive(0))
                        put("clientTime", System.currentTimeMillis())
                    })
                    "play", "showImage" -> msg["url"]?.jsonPrimitive?.contentOrNull?.let { url ->
                        scope.launch { show(url) }
                    }
                    // Told Idle or Stop, the wall shows its idle image.
                    "idle", "stop" -> say(buildJsonObject { put("type", "state"); put("current", "IDLE") })
                }
            }
        } finally {
            if (session === this) session = null
            println("[$name] link closed")
        }
    }

    private suspend fun say(msg: JsonObject) {
        val s = session ?: return println("[$name] not connected, dropped $msg")
        s.send(Frame.Text(msg.toString()))
        if (msg["type"] != JsonPrimitive("pong")) println("[$name] -> $msg")
    }

    /** Fetches [url] from the hub's media server and reports it as the wall's current output. */
    private suspend fun show(url: String) {
        // Only the hub on this machine is fetched from.
        if (Url(url).host !in setOf("127.0.0.1", "localhost")) return println("[$name] not fetching $url")
        val reply = runCatching { http.get(url) }.getOrElse { return println("[$name] fetch failed: ${it.message}") }
        val bytes = reply.bodyAsBytes().size
        println("[$name] fetched $url: HTTP ${reply.status.value}, $bytes bytes")
        if (!reply.status.isSuccess()) return
        say(buildJsonObject { put("type", "state"); put("current", "FILE"); put("url", url); put("position", 0) })
    }

    /** Answers each `TEMPLECAST_DISCOVER v1` datagram with where this PC is dialled. */
    private fun answerBeacon() {
        // 0.0.0.0, because a broadcast to 255.255.255.255 reaches only a wildcard listener.
        val sock = DatagramSocket(InetSocketAddress("0.0.0.0", beaconPort)).also { beacon = it }
        val answer = buildJsonObject {
            put("templecast", true); put("ip", "127.0.0.1"); put("name", name); put("ws", port)
        }.toString().toByteArray()
        Thread {
            val buf = ByteArray(512)
            while (!sock.isClosed) {
                val pkt = DatagramPacket(buf, buf.size)
                runCatching { sock.receive(pkt) }.onFailure { return@Thread }
                if (String(pkt.data, 0, pkt.length).trim() != "TEMPLECAST_DISCOVER v1") continue
                println("[$name] beacon from ${pkt.address.hostAddress}:${pkt.port}, answering")
                runCatching { sock.send(DatagramPacket(answer, answer.size, pkt.socketAddress)) }
            }
        }.apply { isDaemon = true }.start()
        println("[$name] answering the beacon on 0.0.0.0:$beaconPort")
    }
}

/**
 * `[--name N] [--port P] [--code C] [--beacon B] [--join HUBPORT]`: dialable by default, or
 * joining the hub on 127.0.0.1:HUBPORT; then stdin lines are sent as with [WallPc.typed].
 */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val joinPort = opt["join"]?.toInt()
    val pc = WallPc(
        name = opt["name"] ?: "WallPC",
        port = opt["port"]?.toInt() ?: 9765,
        code = opt["code"] ?: "1234",
        beaconPort = if (joinPort != null) 0 else opt["beacon"]?.toInt() ?: 8766,
    )
    if (joinPort != null) pc.join(joinPort) else pc.start()
    generateSequence(::readLine).forEach { if (it.isNotBlank()) pc.typed(it.trim()) }
    // stdin closed (e.g. run in the background): keep serving until killed.
    Thread.currentThread().join()
}
