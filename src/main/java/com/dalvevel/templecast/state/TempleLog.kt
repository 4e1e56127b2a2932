package com.dalvevel.templecast.state

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One log function that writes to logcat + a rotating file.
 *  logs → /sdcard/Android/data/<pkg>/files/logs/templecast-phone.log (+ .1/.2/.3) */
object TempleLog {
    private const val MAX_BYTES = 2L * 1024 * 1024   // rotate above ~2 MB
    private const val KEEP_FILES = 3
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()
    @Volatile private var dir: File? = null
    @Volatile private var file: File? = null

    /** Optional sink forwarding entries to the PC.
     *  Args: (level, message) e.g. ("ERR", "Nav: boom"). */
    @Volatile var pcSink: ((String, String) -> Unit)? = null

    /** Sets the PC mirror, or clears it with null. (The JVM name keeps clear of the property's setter.) */
    @JvmName("installPcSink")
    fun setPcSink(sink: ((String, String) -> Unit)?) { pcSink = sink }

    /** Does nothing once the log directory is set. */
    fun init(context: Context) {
        if (dir != null) return
        try {
            val logDir = File(context.getExternalFilesDir(null), "logs").apply { mkdirs() }
            dir = logDir
            file = File(logDir, "templecast-phone.log")
        } catch (t: Throwable) { Log.w("TempleLog", "log file unavailable: ${t.message}") }
    }

    fun i(tag: String, msg: String) = write("INF", tag, msg)
    fun w(tag: String, msg: String) = write("WRN", tag, msg)
    fun e(tag: String, msg: String) = write("ERR", tag, msg)

    /** Local-only entry (no PC forward). */
    fun remote(level: String, tag: String, msg: String) = write(level, tag, msg, forward = false)

    private fun write(level: String, tag: String, msg: String, forward: Boolean = true) {
        when (level) { "ERR" -> Log.e(tag, msg); "WRN" -> Log.w(tag, msg); else -> Log.i(tag, msg) }
        // SimpleDateFormat is not thread-safe, so the shared formatter is only used under the lock.
        val line = "${synchronized(lock) { stamp.format(Date()) }} [$level] $tag: $msg"
        // mirror to the PC sink too (local-only entries skip this)
        if (forward) runCatching { pcSink?.invoke(level, "$tag: $msg") }
        // Until init sets the file, entries reach only logcat and the sink.
        val f = file ?: return
        synchronized(lock) {
            runCatching {
                // Size is checked before the append, so a file can pass 2,097,152 bytes by one
                // line before it rotates.
                if (f.length() > MAX_BYTES) rotate(f)
                f.appendText(line + "\n")
            }
        }
    }

    private fun rotate(f: File) {
        val d = dir ?: return
        runCatching {
            // The oldest backup is deleted first so the rename onto .3 has a free target.
            File(d, "${f.name}.$KEEP_FILES").delete()
            // Renames run from the highest index down, so .2 moves to .3 before .1 moves to .2.
            // Ascending order would overwrite newer backups.
            for (i in KEEP_FILES - 1 downTo 1) File(d, "${f.name}.$i").let { if (it.exists()) it.renameTo(File(d, "${f.name}.${i + 1}")) }
            f.renameTo(File(d, "${f.name}.1"))
        }
    }

    /** Current + rotated log files, newest first. */
    fun files(): List<File> = dir?.let { d -> runCatching {
        d.listFiles { x -> x.name.startsWith("templecast-phone.log") }?.sortedByDescending { it.lastModified() }?.toList() ?: emptyList()
    }.getOrDefault(emptyList()) } ?: emptyList()

    /** All log text oldest→newest. */
    fun dump(): String {
        val d = dir ?: return ""
        return runCatching {
            buildString {
                // Backups are read from .3 down to .1, then the live file, giving oldest-to-newest
                // text.
                for (i in KEEP_FILES downTo 1) File(d, "templecast-phone.log.$i").let { if (it.exists()) append(it.readText()) }
                file?.takeIf { it.exists() }?.let { append(it.readText()) }
            }
        }.getOrDefault("")
    }
}
