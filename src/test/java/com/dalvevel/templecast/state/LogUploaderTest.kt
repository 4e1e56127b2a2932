package com.dalvevel.templecast.state

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LogServer

/**
 * Upload of changed log files: the app writes with [TempleLog] and [LogUploader] posts to the
 * upload stand-in on 127.0.0.1, which `templecast.uploadUrl` points at.
 */
@RunWith(RobolectricTestRunner::class)
class LogUploaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<LogServer>()

    @Before
    fun setUp() {
        TempleLog.init(context)
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop() }
        System.clearProperty("templecast.uploadUrl")
    }

    @Test
    fun changedFileIsSentOnceAndAgainOnlyAfterItChanges() {
        val server = serve("YOUR_UPLOAD_TOKEN")
        TempleLog.i("Test", "first line")
        // A rotated log changes only when written to; the live one also takes each run's summary.
        val rotated = File(TempleLog.files().first().parentFile, "$LOG.1").apply { writeText("an older line\n") }
        upload { server.count(rotated.name) >= 1 && server.count(LOG) >= 1 }

        upload { server.count(LOG) >= 2 }
        assertEquals("an unchanged file was sent again", 1, server.count(rotated.name))

        rotated.appendText("one more line\n")
        upload { server.count(rotated.name) >= 2 }
        assertEquals(2, server.count(rotated.name))
    }

    @Test
    fun refusedUploadIsLeftForNextTime() {
        val refusing = serve("another token")
        TempleLog.i("Test", "a line")
        upload { refusing.refused >= 1 }
        assertEquals(0, refusing.count(LOG))

        val accepting = serve("YOUR_UPLOAD_TOKEN")
        upload { accepting.count(LOG) >= 1 }
        assertEquals(1, accepting.count(LOG))
    }

    /** Starts an upload server expecting [token] on a free port and points the app at it. */
    private fun serve(token: String): LogServer {
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("templecast.uploadUrl", "http://127.0.0.1:$port/api/v1/upload")
        return LogServer(port, token).also { it.start(); servers += it }
    }

    /** Kicks one upload run and waits until the server shows [seen], then lets the run end. */
    private fun upload(seen: () -> Boolean) {
        LogUploader.kick(context, "test", minGapMs = 0)
        assertTrue("the upload server saw nothing", within(10_000, seen))
        // The run records the upload after the reply; a kick before it ends would be dropped.
        Thread.sleep(300)
    }

    /** Whether [done] becomes true within [ms], polling. */
    private fun within(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    companion object {
        private const val LOG = "templecast-phone.log"
    }
}
