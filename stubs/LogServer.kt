// Stand-in for the log upload server the app sends its log files to: an upload with the expected
// bearer token is stored per device and file name, any other token is refused. It serves on
// 127.0.0.1 only.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

/**
 * The upload server on 127.0.0.1:[port]: `POST /api/v1/upload` with `Bearer [token]` stores the
 * body as [dir]/{X-Device-Id}/{X-Filename}.
 */
class LogServer(
    val port: Int = 8090,
    val token: String = "YOUR_UPLOAD_TOKEN",
    val dir: File = Files.createTempDirectory("logserver").toFile(),
) {
    /** Accepted uploads per "device/file". */
    val uploads = ConcurrentHashMap<String, Int>()

    /** Uploads refused for their token. */
    @Volatile var refused = 0
        private set

    private var server: EmbeddedServer<*, *>? = null

    fun start() {
        server = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            routing {
                post("/api/v1/upload") {
                    if (call.request.header(HttpHeaders.Authorization) != "Bearer $token") {
                        refused++
                        println("[logs] refused an upload: wrong token")
                        return@post call.respondText("bad token", status = HttpStatusCode.Unauthorized)
                    }
                    val device = call.request.header("X-Device-Id").orEmpty()
                    val name = call.request.header("X-Filename").orEmpty()
                    if (!SAFE.matches(device) || !SAFE.matches(name)) {
                        return@post call.respondText("bad device or file name", status = HttpStatusCode.BadRequest)
                    }
                    val body = call.receive<ByteArray>()
                    File(dir, device).apply { mkdirs() }.resolve(name).writeBytes(body)
                    uploads.merge("$device/$name", 1, Int::plus)
                    println("[logs] stored $device/$name (${body.size} bytes)")
                    call.respondText("""{"ok":true}""", ContentType.Application.Json)
                }
            }
        }.also { it.start(wait = false) }
        println("[logs] listening on http://127.0.0.1:$port/api/v1/upload, storing under $dir")
    }

    fun stop() {
        server?.stop(200, 1000)
    }

    /** How many uploads of the file [name] were stored, from any device. */
    fun count(name: String): Int = uploads.filterKeys { it.substringAfter('/') == name }.values.sum()

    /** The stored text of [name] from [device], or null if none came. */
    fun stored(device: String, name: String): String? =
        File(dir, "$device/$name").takeIf { it.isFile }?.readText()

    companion object {
        /** A single path segment: no separators, no leading dot. */
        private val SAFE = Regex("""[A-Za-z0-9_-][A-Za-z0-9._-]*""")
    }
}

/** `[--port P] [--token T] [--dir D]`: stores uploads until killed. */
fun main(args: Array<String>) {
    val opt = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    LogServer(
        port = opt["port"]?.toInt() ?: 8090,
        token = opt["token"] ?: "YOUR_UPLOAD_TOKEN",
        dir = opt["dir"]?.let(::File) ?: File("target/uploads"),
    ).start()
    Thread.currentThread().join()
}
