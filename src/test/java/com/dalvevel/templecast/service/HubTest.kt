/*
 * Robolectric tests that run the whole hub through TestHub and meet it over loopback sockets:
 * WebSocket clients acting as PCs and messengers, HTTP to the media server, and WallPc stubs the
 * hub dials or discovers. Each test gets a fresh hub before it and stops the stubs and hub after
 * it. CastRuntime and Broadcaster outlive single tests, so tests clear the chat, stop Broadcaster,
 * or remove the saved PCs they added.
 */
package com.dalvevel.templecast.service

import android.os.Looper
import com.dalvevel.templecast.TestHub
import com.dalvevel.templecast.net.Chat
import com.dalvevel.templecast.net.ChatDelivered
import com.dalvevel.templecast.net.LogLine
import com.dalvevel.templecast.net.NetInfo
import com.dalvevel.templecast.net.Ping
import com.dalvevel.templecast.net.Pong
import com.dalvevel.templecast.net.Presence
import com.dalvevel.templecast.net.SavedPc
import com.dalvevel.templecast.net.State
import com.dalvevel.templecast.net.Welcome
import com.dalvevel.templecast.next
import com.dalvevel.templecast.nextOf
import com.dalvevel.templecast.say
import com.dalvevel.templecast.server.ServerManager
import com.dalvevel.templecast.state.Broadcaster
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.TempleLog
import com.dalvevel.templecast.waitFor
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.websocket.close
import java.io.File
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WallPc

/** The hub as CastService runs it, met over real sockets on 127.0.0.1. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private lateinit var testHub: TestHub
    private lateinit var hub: ServerManager
    /**
     * Every started WallPc goes here so stopHub stops it even when a test fails midway.
     */
    private val pcs = mutableListOf<WallPc>()

    @Before
    fun startHub() {
        // CastRuntime outlives each test while Robolectric sets the clock back: forget an earlier rebuild.
        CastRuntime::class.java.getDeclaredField("lastColdRestart").apply { isAccessible = true }.setLong(null, 0L)
        testHub = TestHub()
        hub = testHub.server
    }

    @After
    fun stopHub() {
        pcs.forEach { it.stop() }
        testHub.stop()
    }

    private val http get() = testHub.http
    private fun join(id: String, role: String, name: String) = testHub.join(id, role, name)

    @Test
    fun clientJoinsAndLeavesTheRoster() {
        val phone = join("m1", "messenger", "Priya")
        assertTrue((phone.next() as Welcome).accepted)
        val roster = phone.nextOf<Presence>().people
        // The hub's own entry, id "tablet", comes first and stays after the messenger leaves.
        assertEquals(listOf("tablet", "m1"), roster.map { it.id })
        assertEquals("Priya", roster[1].name)
        // The heartbeat: a Ping answered with a Pong sets the clock offset, and NetInfo follows.
        val ping = phone.nextOf<Ping>()
        // The reply echoes the ping's t plus 5_000; only the check that bestRttMs left
        // Long.MAX_VALUE follows.
        phone.say(Pong(ping.t, ping.t + 5_000))
        phone.nextOf<NetInfo>()
        waitFor("the clock offset") { hub.registry.get("m1")?.takeIf { it.bestRttMs < Long.MAX_VALUE } }
        runBlocking { phone.close() }
        waitFor("the roster without m1") { CastRuntime.participants.value.takeIf { it.map { p -> p.id } == listOf("tablet") } }
    }

    @Test
    fun hubIsAdvertisedUnderTheNameItGot() {
        val name = waitFor("the mDNS name") { hub.advertisedName.value }
        assertTrue(name, name.startsWith("TempleCast-"))
    }

    @Test
    fun incomingChatIsShownAckedAndRelayed() {
        // Chat lives in CastRuntime across tests, so it is cleared before counting lines.
        CastRuntime.clearChat()
        val pc = join("pc1", "pc", "Wall")
        val phone = join("m1", "messenger", "Priya")
        pc.nextOf<Welcome>(); phone.nextOf<Welcome>()
        // Both sessions must be registered before the chat is sent, or the relay would have no
        // receiver.
        waitFor("both registered") { hub.registry.all().takeIf { it.size == 2 } }
        pc.say(Chat(sender = "Wall", text = "Kirtan starts", id = "c1"))
        assertEquals("c1", pc.nextOf<ChatDelivered>().id)
        val relayed = phone.nextOf<Chat>()
        assertEquals("Kirtan starts" to "pc", relayed.text to relayed.from)
        // The hub's own list gains one line from "Wall", marked as not mine.
        assertEquals(listOf("Wall" to false), CastRuntime.chat.value.map { it.sender to it.mine })
    }

    @Test
    fun mediaServerServesRangesAndRefusesEscapes() = runBlocking {
        // Byte i holds i.toByte(), so bytes 10..19 read back as the values 10..19.
        File(hub.mediaDir, "clip.mp4").writeBytes(ByteArray(1000) { it.toByte() })
        val part = http.get("http://127.0.0.1:8080/media/clip.mp4") { header("Range", "bytes=10-19") }
        assertEquals(206, part.status.value)
        // The inclusive range 10-19 yields exactly 10 bytes under status 206.
        assertEquals((10..19).map { it.toByte() }, part.readRawBytes().toList())
        // A percent-encoded ../ path must get 404 rather than a file outside mediaDir.
        assertEquals(404, http.get("http://127.0.0.1:8080/media/..%2F..%2Flibrary.json").status.value)
        assertTrue(http.get("http://127.0.0.1:8080/manifest").bodyAsText().contains("\"id\":\"clip.mp4\""))
    }

    @Test
    fun savedPcIsDialledAndAWrongCodeIsNamed() {
        val pc = WallPc(name = "Wall", port = 9765, code = "1234", beaconPort = 0).also { pcs += it; it.start() }
        val other = WallPc(name = "Other", port = 9766, code = "1234", beaconPort = 0).also { pcs += it; it.start() }
        runBlocking {
            CastRuntime.savedPcs.save(SavedPc("127.0.0.1", 9765, "1234"))
            // This entry's code differs from the stub's "1234", so it should end in an error, not
            // a link.
            CastRuntime.savedPcs.save(SavedPc("127.0.0.1", 9766, "0000"))
        }
        waitFor("the PC link") { hub.dialer.connected.value.takeIf { "127.0.0.1:9765" in it } }
        waitFor("the PC in the roster") { CastRuntime.participants.value.firstOrNull { it.name == "Wall" } }
        // it["type"].toString() keeps the JSON quotes, hence the quoted "\"welcome\"".
        waitFor("the Welcome") { pc.received.firstOrNull { it["type"].toString() == "\"welcome\"" } }
        assertEquals("Wrong pairing code.", waitFor("the dial error") { hub.dialer.errors.value["127.0.0.1:9766"] })
        // The stub with the wrong code must have received nothing at all.
        assertTrue(other.received.isEmpty())
        runBlocking { CastRuntime.savedPcs.remove("127.0.0.1", 9765); CastRuntime.savedPcs.remove("127.0.0.1", 9766) }
    }

    @Test
    fun beaconListsThePc() {
        WallPc(name = "Beacon PC", port = 9767, beaconPort = 8766).also { pcs += it; it.start() }
        // Launched apart so waitFor can poll while the sweep runs.
        GlobalScope.launch { CastRuntime.pcDiscovery.sweepNow() }
        val found = waitFor("the PC listed") { CastRuntime.pcDiscovery.pcs.value.firstOrNull { it.name == "Beacon PC" } }
        assertEquals("127.0.0.1" to 9767, found.host to found.port)
    }

    @Test
    fun everyCommandReachesTheClient() {
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        // Each of the 16 calls should send one message, named in want with Stop, Restart and
        // SetIdleImage standing for stopOutput, restartPc and pushIdleImage.
        hub.play("a.mp4"); hub.showImage("b.jpg"); hub.prebuffer("a.mp4"); hub.idle(); hub.stopOutput()
        hub.setVolume(40); hub.pause(); hub.resume(); hub.seek(1_000); hub.abr("Q2", 1280, 720, 2200)
        hub.liveStart(); hub.liveStop(); hub.getConfig()
        hub.setConfig(kotlinx.serialization.json.JsonObject(emptyMap())); hub.restartPc("player"); hub.pushIdleImage("b.jpg")
        val want = setOf("Play", "ShowImage", "Prebuffer", "Idle", "Stop", "SetVolume", "Pause", "Resume", "Seek",
            "Abr", "LiveStart", "LiveStop", "GetConfig", "SetConfig", "Restart", "SetIdleImage")
        val got = mutableSetOf<String>()
        // Reads until every name is seen; other messages such as Ping are added harmlessly, and
        // only next's 5 s timeout ends a stall.
        while (!got.containsAll(want)) got += pc.next()::class.simpleName!!
    }

    @Test
    fun logIsMirroredToPcs() {
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        waitFor("the PC registered") { hub.registry.get("pc1") }
        TempleLog.i("Test", "the wall is ready")
        // The hub prefixes the tag and ": "; other LogLines are skipped.
        while (true) { val line = pc.nextOf<LogLine>(); if (line.text == "Test: the wall is ready") break }
    }

    @Test
    fun coldRestartLeavesAHubShowingAFileAlone() {
        Broadcaster.stop()  // Broadcaster lives as long as the process: drop a wish to share an earlier test left
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        pc.say(State("FILE", "http://x/a.mp4", 0))
        waitFor("the FILE state") { hub.registry.get("pc1")?.takeIf { it.lastState == "FILE" } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        CastRuntime.coldRestartIfIdle("test")
        Thread.sleep(1_500)
        // While the wall shows a file, the first call must leave the link up, so a Ping still
        // arrives after 1.5 s.
        pc.nextOf<Ping>()
        // Once the wall is idle, the same call rebuilds the link and this session ends.
        pc.say(State("IDLE"))
        waitFor("the IDLE state") { hub.registry.get("pc1")?.takeIf { it.lastState == "IDLE" } }
        CastRuntime.coldRestartIfIdle("test")
        // Up to 20 reads must end in ClosedReceiveChannelException; 20 messages without a close,
        // or a timeout, fail the assertion.
        val end = runCatching { repeat(20) { pc.next() } }.exceptionOrNull()
        assertTrue("the link was not rebuilt", end is ClosedReceiveChannelException)
        // Joins as a new id and retries until the rebuilt hub answers with Welcome.
        waitFor("the hub back") { runCatching { join("pc2", "pc", "Wall").nextOf<Welcome>() }.getOrNull() }
    }

    @Test
    fun coldRestartDialsTheSavedPcsAgain() {
        Broadcaster.stop()
        val pc = WallPc(name = "Wall", port = 9765, code = "1234", beaconPort = 0).also { pcs += it; it.start() }
        runBlocking { CastRuntime.savedPcs.save(SavedPc("127.0.0.1", 9765, "1234")) }
        waitFor("the PC link") { hub.dialer.connected.value.takeIf { "127.0.0.1:9765" in it } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        CastRuntime.coldRestartIfIdle("test")
        // The rebuild must dial the saved PC again, so the stub sees a second Welcome within 20 s.
        waitFor("a second Welcome", 20_000) { pc.received.filter { it["type"].toString() == "\"welcome\"" }.takeIf { it.size == 2 } }
        waitFor("the PC link again") { hub.dialer.connected.value.takeIf { "127.0.0.1:9765" in it } }
        runBlocking { CastRuntime.savedPcs.remove("127.0.0.1", 9765) }
    }
}
