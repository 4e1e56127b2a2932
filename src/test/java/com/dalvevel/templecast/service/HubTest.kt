package com.dalvevel.templecast.service

import android.os.Looper
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Hello
import com.dalvevel.templecast.net.LogLine
import com.dalvevel.templecast.net.NetInfo
import com.dalvevel.templecast.net.Ping
import com.dalvevel.templecast.net.Pong
import com.dalvevel.templecast.net.Presence
import com.dalvevel.templecast.net.Protocol
import com.dalvevel.templecast.net.SavedPc
import com.dalvevel.templecast.net.State
import com.dalvevel.templecast.net.Welcome
import com.dalvevel.templecast.server.ServerManager
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.TempleLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.io.File
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.WallPc

/** The hub as CastService runs it, met over real sockets on 127.0.0.1. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class HubTest {
    private lateinit var service: ServiceController<CastService>
    private lateinit var hub: ServerManager
    private val http = HttpClient(CIO) { install(WebSockets) }
    private val pcs = mutableListOf<WallPc>()

    @Before
    fun startHub() {
        service = Robolectric.buildService(CastService::class.java).create()
        hub = waitFor("the hub") { CastRuntime.server.value?.takeIf { it.running } }
    }

    @After
    fun stopHub() {
        pcs.forEach { it.stop() }
        service.destroy()
        http.close()
    }

    /** Waits for [probe] while the main looper and its clock run on in step with real time. */
    private fun <T : Any> waitFor(what: String, ms: Long = 10_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun join(id: String, role: String, name: String): DefaultWebSocketSession = runBlocking {
        http.webSocketSession("ws://127.0.0.1:8765/cast").also {
            it.send(Protocol.encode(Hello(id, "1", listOf("role:$role", "name:$name"))))
        }
    }

    private fun DefaultWebSocketSession.next(): CastMessage = runBlocking {
        withTimeout(5_000) { Protocol.decode((incoming.receive() as Frame.Text).readText())!! }
    }

    private inline fun <reified T : CastMessage> DefaultWebSocketSession.nextOf(): T {
        while (true) { val m = next(); if (m is T) return m }
    }

    @Test
    fun clientJoinsAndLeavesTheRoster() {
        val phone = join("m1", "messenger", "Priya")
        assertTrue((phone.next() as Welcome).accepted)
        val roster = phone.nextOf<Presence>().people
        assertEquals(listOf("tablet", "m1"), roster.map { it.id })
        assertEquals("Priya", roster[1].name)
        // The heartbeat: a Ping answered with a Pong sets the clock offset, and NetInfo follows.
        val ping = phone.nextOf<Ping>()
        runBlocking { phone.send(Protocol.encode(Pong(ping.t, ping.t + 5_000))) }
        phone.nextOf<NetInfo>()
        waitFor("the clock offset") { hub.registry.get("m1")?.takeIf { it.bestRttMs < Long.MAX_VALUE } }
        runBlocking { phone.close() }
        waitFor("the roster without m1") { CastRuntime.participants.value.takeIf { it.map { p -> p.id } == listOf("tablet") } }
    }

    @Test
    fun mediaServerServesRangesAndRefusesEscapes() = runBlocking {
        File(hub.mediaDir, "clip.mp4").writeBytes(ByteArray(1000) { it.toByte() })
        val part = http.get("http://127.0.0.1:8080/media/clip.mp4") { header("Range", "bytes=10-19") }
        assertEquals(206, part.status.value)
        assertEquals((10..19).map { it.toByte() }, part.readRawBytes().toList())
        assertEquals(404, http.get("http://127.0.0.1:8080/media/..%2F..%2Flibrary.json").status.value)
        assertTrue(http.get("http://127.0.0.1:8080/manifest").bodyAsText().contains("\"id\":\"clip.mp4\""))
    }

    @Test
    fun savedPcIsDialledAndAWrongCodeIsNamed() {
        val pc = WallPc(name = "Wall", port = 9765, code = "1234", beaconPort = 0).also { pcs += it; it.start() }
        val other = WallPc(name = "Other", port = 9766, code = "1234", beaconPort = 0).also { pcs += it; it.start() }
        runBlocking {
            CastRuntime.savedPcs.save(SavedPc("127.0.0.1", 9765, "1234"))
            CastRuntime.savedPcs.save(SavedPc("127.0.0.1", 9766, "0000"))
        }
        waitFor("the PC link") { hub.dialer.connected.value.takeIf { "127.0.0.1:9765" in it } }
        waitFor("the PC in the roster") { CastRuntime.participants.value.firstOrNull { it.name == "Wall" } }
        assertTrue(pc.received.any { it["type"].toString() == "\"welcome\"" })
        assertEquals("Wrong pairing code.", waitFor("the dial error") { hub.dialer.errors.value["127.0.0.1:9766"] })
        assertTrue(other.received.isEmpty())
        runBlocking { CastRuntime.savedPcs.remove("127.0.0.1", 9765); CastRuntime.savedPcs.remove("127.0.0.1", 9766) }
    }

    @Test
    fun beaconListsThePc() {
        WallPc(name = "Beacon PC", port = 9767, beaconPort = 8766).also { pcs += it; it.start() }
        GlobalScope.launch { CastRuntime.pcDiscovery.sweepNow() }
        val found = waitFor("the PC listed") { CastRuntime.pcDiscovery.pcs.value.firstOrNull { it.name == "Beacon PC" } }
        assertEquals("127.0.0.1" to 9767, found.host to found.port)
    }

    @Test
    fun everyCommandReachesTheClient() {
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        hub.play("a.mp4"); hub.showImage("b.jpg"); hub.prebuffer("a.mp4"); hub.idle(); hub.stopOutput()
        hub.setVolume(40); hub.pause(); hub.resume(); hub.seek(1_000); hub.abr("Q2", 1280, 720, 2200)
        hub.liveStart(); hub.liveStop(); hub.getConfig()
        hub.setConfig(kotlinx.serialization.json.JsonObject(emptyMap())); hub.restartPc("player"); hub.pushIdleImage("b.jpg")
        val want = setOf("Play", "ShowImage", "Prebuffer", "Idle", "Stop", "SetVolume", "Pause", "Resume", "Seek",
            "Abr", "LiveStart", "LiveStop", "GetConfig", "SetConfig", "Restart", "SetIdleImage")
        val got = mutableSetOf<String>()
        while (!got.containsAll(want)) got += pc.next()::class.simpleName!!
    }

    @Test
    fun logIsMirroredToPcs() {
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        waitFor("the PC registered") { hub.registry.get("pc1") }
        TempleLog.i("Test", "the wall is ready")
        while (true) { val line = pc.nextOf<LogLine>(); if (line.text == "Test: the wall is ready") break }
    }

    @Test
    fun coldRestartLeavesAHubShowingAFileAlone() {
        val pc = join("pc1", "pc", "Wall")
        pc.nextOf<Welcome>()
        runBlocking { pc.send(Protocol.encode(State("FILE", "http://x/a.mp4", 0))) }
        waitFor("the FILE state") { hub.registry.get("pc1")?.takeIf { it.lastState == "FILE" } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        CastRuntime.coldRestartIfIdle("test")
        Thread.sleep(1_500)
        pc.nextOf<Ping>()
        // Once the wall is idle, the same call rebuilds the link and this session ends.
        runBlocking { pc.send(Protocol.encode(State("IDLE"))) }
        waitFor("the IDLE state") { hub.registry.get("pc1")?.takeIf { it.lastState == "IDLE" } }
        CastRuntime.coldRestartIfIdle("test")
        try {
            while (true) pc.next()
        } catch (_: ClosedReceiveChannelException) {}
    }
}
