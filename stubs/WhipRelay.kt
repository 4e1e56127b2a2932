// Stand-in for the wall PC's media relay, its WHIP ingest endpoint: a POSTed SDP offer gets an
// SDP answer built from that offer and a session resource that DELETE ends. No media flows; it
// serves on 127.0.0.1 only.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The relay's WHIP endpoint on 127.0.0.1:[port]: `POST /{path}/whip` opens a session,
 * `DELETE /{path}/whip/{id}` ends it.
 */
class WhipRelay(val port: Int = 8889) {
    /** Open sessions: resource id → stream path. */
    val sessions = ConcurrentHashMap<String, String>()

    private val random = SecureRandom()

    /** Stands for the relay's DTLS certificate fingerprint, one per relay. */
    private val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(ByteArray(32).also(random::nextBytes))
        .joinToString(":") { "%02X".format(it) }

    private var server: EmbeddedServer<*, *>? = null

    fun start() {
        server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            routing {
                post("/{path}/whip") {
                    val path = call.parameters["path"]!!
                    if (!call.request.contentType().match(SDP)) {
                        return@post call.respondText("offer must be application/sdp", status = HttpStatusCode.UnsupportedMediaType)
                    }
                    val answer = answerFor(call.receiveText())
                        ?: return@post call.respondText("offer has no media", status = HttpStatusCode.BadRequest)
                    val id = UUID.randomUUID().toString()
                    sessions[id] = path
                    println("[whip] $path: session $id opened")
                    call.response.header(HttpHeaders.Location, "/$path/whip/$id")
                    call.respondText(answer, SDP, HttpStatusCode.Created)
                }
                delete("/{path}/whip/{id}") {
                    val path = call.parameters["path"]!!
                    val id = call.parameters["id"]!!
                    val ended = sessions.remove(id, path)
                    println("[whip] $path: DELETE $id -> ${if (ended) "ended" else "unknown"}")
                    call.respondText("", status = if (ended) HttpStatusCode.OK else HttpStatusCode.NotFound)
                }
            }
        }.also { it.start(wait = false) }
        println("[whip] listening on http://127.0.0.1:$port/{path}/whip")
    }

    fun stop() {
        server?.stop(200, 1000)
    }

    /**
     * The answer to [offer]: its m-lines and mids in order, each direction mirrored, this relay's
     * ICE credentials and fingerprint, and one host candidate on 127.0.0.1. Null without m-lines.
     */
    fun answerFor(offer: String): String? {
        val sections = mutableListOf<MutableList<String>>()
        for (line in offer.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }) {
            if (line.startsWith("m=")) sections += mutableListOf(line) else sections.lastOrNull()?.add(line)
        }
        if (sections.isEmpty()) return null
        val ufrag = token(6)
        val pwd = token(18)
        val mids = sections.map { s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") }
        val out = mutableListOf("v=0", "o=- ${System.currentTimeMillis()} 1 IN IP4 127.0.0.1", "s=-", "t=0 0")
        if (mids.all { it != null }) out += "a=group:BUNDLE ${mids.joinToString(" ")}"
        sections.forEachIndexed { i, s ->
            val m = s[0].split(' ')
            val rejected = m.getOrNull(1) == "0"
            out += (listOf(m[0], if (rejected) "0" else "9") + m.drop(2)).joinToString(" ")
            out += "c=IN IP4 127.0.0.1"
            mids[i]?.let { out += "a=mid:$it" }
            if (rejected) return@forEachIndexed
            out += listOf("a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=fingerprint:sha-256 $fingerprint", "a=setup:passive")
            out += "a=" + when (s.firstOrNull { it.removePrefix("a=") in DIRECTIONS }?.removePrefix("a=")) {
                "sendonly" -> "recvonly"
                "recvonly" -> "sendonly"
                "inactive" -> "inactive"
                else -> "sendrecv"
            }
            out += "a=rtcp-mux"
            out += s.filter { it.startsWith("a=rtpmap:") || it.startsWith("a=fmtp:") || it.startsWith("a=rtcp-fb:") }
            // Everything is bundled onto the first m-line's transport.
            if (i == 0) out += "a=candidate:1 1 udp 2130706431 127.0.0.1 $MEDIA_PORT typ host"
            out += "a=end-of-candidates"
        }
        return out.joinToString("\r\n", postfix = "\r\n")
    }

    /** [n] random letters and digits, as ICE credentials are made of. */
    private fun token(n: Int): String = (1..n).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    companion object {
        val SDP = ContentType("application", "sdp")
        private val DIRECTIONS = setOf("sendonly", "recvonly", "sendrecv", "inactive")
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        /** The UDP port the answer names for media; the relay's usual WebRTC port. */
        private const val MEDIA_PORT = 8189
    }
}

/** `[--port P]`: serves the WHIP endpoint until killed. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    WhipRelay(opt["port"]?.toInt() ?: 8889).start()
    Thread.currentThread().join()
}
