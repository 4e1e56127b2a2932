package com.dalvevel.templecast.state

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.dalvevel.templecast.net.NsdRegistrar
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Pushes the app's own log files to the TempleCast server. Each file is
 * fingerprinted by content, so a file is sent again only when its text has
 * changed since the last successful upload.
 */
object LogUploader {
    private const val TAG = "LogUploader"
    private const val PREFS = "templecast_uploads"

    /**
     * SupervisorJob keeps the scope usable after a run throws, so later kicks can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = Mutex()
    @Volatile private var lastRunAt = 0L

    /**
     * Upload everything that has not yet been sent, at most once per
     * [minGapMs]. If a run is already in progress this does nothing.
     */
    fun kick(context: Context, reason: String, minGapMs: Long = 60_000L) {
        // Only the application context is captured, so the coroutine never holds an Activity.
        val app = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        // The gap is measured on the monotonic clock, so wall-clock changes don't affect it. A
        // kick rejected here never launches a coroutine.
        if (now - lastRunAt < minGapMs) return
        lastRunAt = now
        scope.launch {
            // tryLock drops a kick that overlaps a running upload instead of queueing it behind
            // that upload.
            if (!gate.tryLock()) return@launch
            try {
                runOnce(app, reason)
            } finally {
                gate.unlock()
            }
        }
    }

    private suspend fun runOnce(context: Context, reason: String) {
        val files = TempleLog.files()
        if (files.isEmpty()) return
        val uploaded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var sent = 0
        var failed = 0
        for (file in files) {
            // Non-files, empty files and unreadable files are skipped without counting as
            // failures.
            if (!file.isFile || file.length() == 0L) continue
            val text = runCatching { file.readText() }.getOrNull() ?: continue
            val hash = sha256(text)
            // Skip only unchanged content. Everything else is worth a try.
            if (uploaded.getString(key(file), null) == hash) continue
            // The first failure ends the run, so later files wait for the next kick.
            if (!post(context, file, text)) {
                failed = 1
                break
            }
            // The fingerprint is recorded only after a 2xx reply.
            uploaded.edit().putString(key(file), hash).apply()
            sent++
        }
        // Anything not sent keeps its old fingerprint and is retried on the
        // next kick.
        if (sent > 0 || failed > 0) {
            TempleLog.i(TAG, "log upload ($reason): $sent sent, $failed left for next time")
        }
    }

    private fun post(context: Context, file: File, text: String): Boolean {
        var code = 0
        var reply = ""
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(System.getProperty("templecast.uploadUrl", "https://templecast.example/api/v1/upload")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer YOUR_UPLOAD_TOKEN")
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setRequestProperty("X-Device-Id", NsdRegistrar.stableId(context))
                setRequestProperty("X-Device-Name", deviceName(context))
                setRequestProperty("X-Device-Model", Build.MODEL.orEmpty())
                setRequestProperty("X-Android", Build.VERSION.RELEASE.orEmpty())
                setRequestProperty("X-App-Version", "1.2.25")
                setRequestProperty("X-Source", "tablet")
                setRequestProperty("X-Filename", file.name)
            }
            conn.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            code = conn.responseCode
            // Bodies of 400+ replies come from errorStream. Any read failure leaves the reply
            // empty.
            reply = runCatching { (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } }
                .getOrNull().orEmpty()
        } catch (e: Exception) {
            // Network failures are only logged at debug level.
            Log.d(TAG, "upload failed: ${e.message}")
            return false
        } finally {
            // Released on every path, a failed upload included.
            conn?.disconnect()
        }
        // Only 2xx counts as sent. Redirects and other codes fall through to the warning.
        return when {
            code in 200..299 -> true
            code == 401 -> {
                TempleLog.e(
                    TAG,
                    "server rejected our upload token — logs will not reach the server " +
                        "until the app and the server share the same token",
                )
                false
            }
            else -> {
                TempleLog.w(TAG, "log upload failed: HTTP $code ${reply.take(120)}")
                false
            }
        }
    }

    /**
     * Model plus the last four characters of the stable id, so several
     * tablets stay distinguishable in the server's log list.
     */
    private fun deviceName(context: Context): String =
        "${Build.MODEL}-${NsdRegistrar.stableId(context).takeLast(4)}"

    /**
     * The key uses only the file name, so same-named files in different directories share one
     * fingerprint.
     */
    private fun key(f: File): String = "sha:${f.name}"

    /**
     * The result is lowercase hex, two digits per byte, so always 64 characters.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
