package com.dalvevel.templecast.server

import android.util.Log
import com.dalvevel.templecast.state.TempleLog
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.autohead.AutoHeadResponse
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File

/**
 * The tablet-side HTTP server, served over Ktor/CIO:
 *   [/media/{id}]  range-capable file serving (PartialContent honours the HTTP Range header, 206)
 *   [/thumb/{id}]  range-capable file serving (same plugin)
 *   [/log]         the last in-memory [TempleLog] lines as plain text
 *   [/manifest]    the media list as a JSON array (id, name, type, sizeBytes, hash placeholder)
 * Path-traversal escapes are rejected.
 */
class MediaHttpServer(
    private val port: Int = DEFAULT_PORT,
    private val mediaDir: File,
    private val thumbDir: File,
) {

    private var engine: EmbeddedServer<*, *>? = null

    fun start() {
        if (engine != null) return
        mediaDir.mkdirs()
        thumbDir.mkdirs()
        val server = embeddedServer(CIO, port = port, host = "0.0.0.0") {
            install(PartialContent)
            install(AutoHeadResponse)
            routing {
                get("/media/{id}") {
                    val file = safeResolve(mediaDir, call.parameters["id"])
                    if (file == null || !file.isFile) {
                        call.respondText("not found", status = HttpStatusCode.NotFound)
                    } else {
                        call.respondFile(file)
                    }
                }
                get("/thumb/{id}") {
                    val file = safeResolve(thumbDir, call.parameters["id"])
                    if (file == null || !file.isFile) {
                        call.respondText("not found", status = HttpStatusCode.NotFound)
                    } else {
                        call.respondFile(file)
                    }
                }
                // The last in-memory TempleLog lines.
                get("/log") {
                    call.respondText(TempleLog.dump().ifEmpty { "(no phone log yet)" }, ContentType.Text.Plain)
                }
                get("/manifest") {
                    call.respondText(buildManifest(), ContentType.Application.Json)
                }
            }
        }
        server.start(wait = false)
        engine = server
        Log.i(TAG, "MediaHttpServer listening on :$port (mediaDir=${mediaDir.absolutePath})")
    }

    fun stop() {
        engine?.stop(500, 1000)
        engine = null
    }

    /** Resolve an id under [base], rejecting `..`/absolute escapes (path traversal guard). */
    private fun safeResolve(base: File, id: String?): File? {
        if (id.isNullOrBlank()) return null
        val resolved = File(base, id).canonicalFile
        val baseCanonical = base.canonicalFile
        return if (resolved.path.startsWith(baseCanonical.path + File.separator)) resolved else null
    }

    private fun buildManifest(): String {
        val entries = mediaDir.listFiles()?.filter { it.isFile }?.joinToString(",") { f ->
            val type = if (f.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp")) "image" else "video"
            // hash is left empty.
            // sizeBytes is a bare Long; `${f.length()}` interpolates it directly.
            """{"id":"${jsonEscape(f.name)}","name":"${jsonEscape(f.nameWithoutExtension)}","type":"$type","sizeBytes":${f.length()},"hash":""}"""
        } ?: ""
        return "[$entries]"
    }

    /** Escapes backslashes and quotes so a file name can sit inside a JSON string. */
    private fun jsonEscape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        private const val TAG = "MediaHttpServer"
        const val DEFAULT_PORT = 8080
    }
}
