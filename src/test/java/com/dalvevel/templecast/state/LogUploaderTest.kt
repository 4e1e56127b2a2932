package com.dalvevel.templecast.state

import android.content.Context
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
        upload("first")
        assertEquals(1, server.count(LOG))

        LogUploader.kick(context, "unchanged", minGapMs = 0)
        assertTrue("an unchanged file was sent again", !within(1_500) { server.count(LOG) > 1 })

        TempleLog.i("Test", "second line")
        upload("changed")
        assertEquals(2, server.count(LOG))
    }

    @Test
    fun refusedUploadIsLeftForNextTime() {
        val refusing = serve("another token")
        TempleLog.i("Test", "a line")
        upload("refused")
        assertEquals(1, refusing.refused)
        assertEquals(0, refusing.count(LOG))

        val accepting = serve("YOUR_UPLOAD_TOKEN")
        upload("accepted")
        assertEquals(1, accepting.count(LOG))
    }

    /** Starts an upload server expecting [token] on a free port and points the app at it. */
    private fun serve(token: String): LogServer {
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        System.setProperty("templecast.uploadUrl", "http://127.0.0.1:$port/api/v1/upload")
        return LogServer(port, token).also { it.start(); servers += it }
    }

    /** Kicks an upload and waits for its run to end, which the uploader's summary line marks. */
    private fun upload(reason: String) {
        LogUploader.kick(context, reason, minGapMs = 0)
        assertTrue("no upload run for $reason", within(10_000) { "log upload ($reason)" in TempleLog.dump() })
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
