package com.dalvevel.templecast.server

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.dalvevel.templecast.net.Abr
import com.dalvevel.templecast.net.CastMessage
import com.dalvevel.templecast.net.Chat
import com.dalvevel.templecast.net.ChatDelivered
import com.dalvevel.templecast.net.ChatRead
import com.dalvevel.templecast.net.ClockSync
import com.dalvevel.templecast.net.GetConfig
import com.dalvevel.templecast.net.Idle
import com.dalvevel.templecast.net.LiveStart
import com.dalvevel.templecast.net.LiveStop
import com.dalvevel.templecast.net.LogLine
import com.dalvevel.templecast.net.NetInfo
import com.dalvevel.templecast.net.NetworkUtils
import com.dalvevel.templecast.net.NsdRegistrar
import com.dalvevel.templecast.net.Participant
import com.dalvevel.templecast.net.Pause
import com.dalvevel.templecast.net.PcDialer
import com.dalvevel.templecast.net.PcFinder
import com.dalvevel.templecast.net.Ping
import com.dalvevel.templecast.net.Play
import com.dalvevel.templecast.net.Pong
import com.dalvevel.templecast.net.Prebuffer
import com.dalvevel.templecast.net.Presence
import com.dalvevel.templecast.net.Qos
import com.dalvevel.templecast.net.RelayInfo
import com.dalvevel.templecast.net.Restart
import com.dalvevel.templecast.net.Resume
import com.dalvevel.templecast.net.SavedPc
import com.dalvevel.templecast.net.Seek
import com.dalvevel.templecast.net.SessionTable
import com.dalvevel.templecast.net.SetConfig
import com.dalvevel.templecast.net.SetIdleImage
import com.dalvevel.templecast.net.SetVolume
import com.dalvevel.templecast.net.ShowImage
import com.dalvevel.templecast.net.StartShare
import com.dalvevel.templecast.net.State
import com.dalvevel.templecast.net.Stop
import com.dalvevel.templecast.net.StopShare
import com.dalvevel.templecast.state.Broadcaster
import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.ClientRegistry
import com.dalvevel.templecast.state.TempleLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject

/**
 * Owns the two embedded servers and exposes a small API used by the UI and
 * the casting service:
 *
 *  - [CastServer]      : WebSocket hub (control channel).
 *  - [MediaHttpServer] : HTTP file server (media path).
 *
 * Call [start] to bring both up and [stop] to tear them down. Outgoing
 * commands are sent over the WebSocket; incoming messages are handled and
 * surface to the UI through [registry] and [CastRuntime].
 */
class ServerManager(
    context: Context,
    private val wsPort: Int = 8765,
    private val httpPort: Int = 8080,
    val srtPort: Int = 8890,
) {
    private val appContext = context.applicationContext
    val registry = ClientRegistry()

    /** Folder where media files are stored and served from. */
    val mediaDir: File = File(context.getExternalFilesDir(null), "media").apply { mkdirs() }

    /** Folder for thumbnails served by the HTTP server. */
    val thumbDir: File = File(context.getExternalFilesDir(null), "thumbs").apply { mkdirs() }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Bumped whenever a client connects. */
    val connectEpoch = MutableStateFlow(0)

    /** Session table shared by the WebSocket server and the dialer. */
    private val sessions = SessionTable()

    private val castServer = CastServer(
        port = wsPort,
        registry = registry,
        table = sessions,
        onMessage = ::onClientMessage,
        onConnected = {
            connectEpoch.value++
            TempleLog.i("Hub", "a client connected (now ${registry.all().size})")
            broadcastPresence()
        },
        onDisconnected = {
            TempleLog.w("Hub", "a client disconnected (now ${registry.all().size})")
            broadcastPresence()
        },
    )

    /** This device's saved name, or "This phone" when it is blank or can't be read. */
    private fun myName(): String {
        // runBlocking blocks the calling thread until settings emit once. Any failure falls back
        // to the default name.
        val saved = try { runBlocking { CastRuntime.settings.flow.first().deviceName } } catch (_: Throwable) { "" }
        return saved.ifBlank { "This phone" }
    }

    /** The whole roster — this hub first (so it lists itself), then every connected client. */
    private fun participants(): List<Participant> {
        // The hub always comes first, under the fixed id "tablet".
        val list = mutableListOf(Participant("tablet", myName(), "tablet"))
        for (c in registry.all()) {
            // The first "name:" capability wins. A missing or blank name falls back to the client
            // id.
            val named = c.caps.firstOrNull { it.startsWith("name:") }?.removePrefix("name:")
            list += Participant(c.clientId, named?.takeIf { it.isNotBlank() } ?: c.clientId, c.role)
        }
        return list
    }

    /** Push presence to everyone connected, then update our own roster. */
    private fun broadcastPresence() {
        scope.launch {
            registry.broadcast(Presence(roles = registry.roles().toList(), people = participants()))
            CastRuntime.setParticipants(participants())
        }
    }

    /** Advertises this hub on the local network. */
    internal val nsd = NsdRegistrar(context)

    val dialer = PcDialer(
        registry = registry,
        table = sessions,
        onMessage = ::onClientMessage,
        // a dialed PC connecting counts like an inbound accept
        onConnected = { connectEpoch.value++; broadcastPresence() },
        onDisconnected = { broadcastPresence() },
    )

    /** Replace the list of saved PCs the dialer reaches out to. */
    fun setPcTargets(targets: List<SavedPc>) = dialer.setTargets(targets)

    private val httpServer = MediaHttpServer(
        port = httpPort,
        mediaDir = mediaDir,
        thumbDir = thumbDir,
    )

    /** The newest QoS report from a client. */
    @Volatile
    var latestQos: Qos? = null
        private set

    /** The latest quality rung a client asked for. */
    val quality = MutableStateFlow<Abr?>(null)

    /** Bumped when a client asks to start sharing. */
    val remoteStart = MutableStateFlow(0)

    /** Bumped when a client asks to stop sharing. */
    val remoteStop = MutableStateFlow(0)

    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /** The ping and self-heal loops of the current start(). */
    private val loops = mutableListOf<Job>()

    /** Service name this device is currently advertised under on mDNS. */
    val advertisedName: StateFlow<String?> get() = nsd.registeredName

    /**
     * This is volatile so the loops running on IO threads see stop() clear it. They notice at
     * their next check, within one delay.
     */
    @Volatile
    var running: Boolean = false
        private set

    fun start() {
        if (running) return

        TempleLog.init(appContext)
        // Mirror this log to connected PCs — only when one is connected.
        TempleLog.setPcSink { level, text ->
            try {
                // This check avoids building a LogLine when no PC is connected. Any exception is
                // swallowed, so logging never throws out of the sink.
                if (registry.all().any { it.role == "pc" }) {
                    registry.sendToRoles(setOf("pc"), LogLine(level, text, System.currentTimeMillis()))
                }
            } catch (_: Throwable) {}
        }

        TempleLog.i("Hub", "servers starting (ws=$wsPort http=$httpPort)")
        // log this phone's IPv4 addresses, per interface
        try {
            val v4 = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { ni -> ni.interfaceAddresses.mapNotNull { ia ->
                    (ia.address as? java.net.Inet4Address)?.let { "${ni.name}=${it.hostAddress}/${ia.networkPrefixLength.toInt()}" }
                } }
            TempleLog.i("Hub", if (v4.isEmpty()) "no IPv4 address — this phone is not on a network" else "phone network: ${v4.joinToString()}")
        } catch (_: Throwable) {}
        httpServer.start()
        castServer.start()
        // mDNS is advertised only after both servers have started, so a client that finds the hub
        // has something to connect to.
        nsd.register(wsPort)
        monitorNetwork()
        // This must be set before the two loops below are launched, because each loop checks it
        // and would exit at once if it were still false.
        running = true

        // Clock-sync heartbeat + Wi-Fi info to every client.
        loops += scope.launch {
            while (running) {
                registry.all().forEach { c ->
                    c.outbound.trySend(Ping(System.currentTimeMillis()))
                }
                sendNetInfo()
                // Each Ping carries its send time. The matching Pong is used for clock sync in
                // onClientMessage.
                delay(2_000)
            }
        }

        // Self-heal a saved PC whose address moved. Every 20 s, while any saved PC is
        // failing, look for PCs and update the saved address of one that turned up
        // somewhere else.
        loops += scope.launch {
            while (running) {
                // The delay comes first, so the first check happens 20 s after start. Each
                // `continue` also waits a full 20 s before the next try.
                delay(20_000)
                try {
                    val struggling = dialer.errors.value.keys
                    if (struggling.isEmpty()) continue
                    val saved = CastRuntime.savedPcs.flow.first()
                    if (saved.isEmpty()) continue
                    // Beacon first; if nothing answers, sweep the /24 of each failing
                    // saved PC that has an IPv4 address.
                    var found = PcFinder.beacon(appContext)
                    if (found.isEmpty()) {
                        val subnet = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")
                        val subnets = saved
                            .filter { "${it.host}:${it.port}" in struggling }
                            .filter { subnet.matches(it.host) }
                            .map { it.host.substringBeforeLast('.') }
                            .distinct()
                        found = subnets.flatMap { PcFinder.scanPrefix(it) }.distinctBy { it.host }
                    }
                    if (found.isEmpty()) continue
                    saved.forEach { pc ->
                        val err = dialer.errors.value["${pc.host}:${pc.port}"] ?: return@forEach
                        // an error that mentions a code is not a lost address — skip it
                        if (err.contains("code", ignoreCase = true)) return@forEach
                        // match by name, else the only found PC when exactly one PC is saved
                        val hit = found.firstOrNull { it.name.equals(pc.label, true) }
                            ?: found.singleOrNull().takeIf { saved.size == 1 }
                        // If the host is unchanged, nothing is updated, even when the found port
                        // differs.
                        if (hit != null && !hit.host.equals(pc.host, true)) {
                            TempleLog.i("Hub", "PC \"${pc.label}\" moved: ${pc.host} → ${hit.host} — updating the saved address")
                            // The saved entry is keyed by host and port. The old key is removed
                            // before the moved entry is saved under its new host.
                            CastRuntime.savedPcs.remove(pc.host, pc.port)
                            CastRuntime.savedPcs.save(pc.copy(host = hit.host, port = hit.port))
                        }
                    }
                } catch (_: Throwable) {}
            }
        }
    }

    /** Send a quality rung to the clients. */
    fun abr(rung: String, width: Int, height: Int, bitrateKbps: Int) = send(Abr(rung, width, height, bitrateKbps))

    /**
     * Re-register mDNS and restart PC discovery whenever this phone gets a new
     * Wi-Fi or Ethernet network (a roam or a reconnect).
     */
    private fun monitorNetwork() {
        if (netCallback != null) return
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registering fires onAvailable for a Wi-Fi or Ethernet network that is already up; skip
        // that, it's not a change. With none up, the first arrival is a real change.
        var firstFired = cm.allNetworks.none { n -> cm.getNetworkCapabilities(n)?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } == true }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: android.net.Network) {
                if (!firstFired) { firstFired = true; return }
                // log which addresses the phone has now
                try {
                    val v4 = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
                        .filter { it.isUp && !it.isLoopback }
                        .flatMap { ni -> ni.interfaceAddresses.mapNotNull { ia ->
                            (ia.address as? java.net.Inet4Address)?.let { "${it.hostAddress}/${ia.networkPrefixLength.toInt()}" }
                        } }
                    TempleLog.w("Hub", "network changed (roam/reconnect) — now at ${if (v4.isEmpty()) "no IPv4 address" else v4.joinToString()}; re-advertising and re-scanning for the PC")
                } catch (_: Throwable) {}
                nsd.reRegister()
                // a new network is also the cue to look for the PC again
                try { CastRuntime.pcDiscovery.restart() } catch (_: Throwable) {}
            }
        }
        try {
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build(),
                cb,
            )
        } catch (_: Throwable) {}
        // This is set even when registration threw, so later calls return early until stop()
        // clears it.
        netCallback = cb
    }

    /** Send the phone's Wi-Fi link and streaming health to every client. */
    private fun sendNetInfo() {
        try {
            val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val raw = wm.connectionInfo
            // With no connection info, or the unknown-SSID placeholder, the SSID is sent as "".
            val ssid = raw?.ssid?.trim('"')?.let { if (it == WifiManager.UNKNOWN_SSID) "" else it } ?: ""
            val usableKbps = Broadcaster.linkEstimateKbps
            // The link estimate is in kbps and is rounded up to whole Mbps, so 1500 gives 2 and
            // 1000 gives 1. With no estimate, the Wi-Fi link speed is used, or -1 when there is no
            // connection info.
            val bw = if (usableKbps > 0) (usableKbps + 999) / 1000 else (raw?.linkSpeed ?: -1)
            // casting: a screen projection is running; watching: the screen is on and
            // not on the lock screen.
            val casting = CastRuntime.projectionResult.value != null
            val power = appContext.getSystemService(android.os.PowerManager::class.java)
            val kg = appContext.getSystemService(android.app.KeyguardManager::class.java)
            // A missing system service counts as screen on and unlocked, so watching defaults to
            // true.
            val watching = (power?.isInteractive ?: true) && !(kg?.isKeyguardLocked ?: false)
            val streamState = Broadcaster.streamStatus.value
            val rtt = Broadcaster.linkRttMs
            val fps = Broadcaster.linkFps
            val strained = Broadcaster.qualityStrained
            // Any failure reports unrestricted as true.
            val unrestricted = try {
                appContext.getSystemService(android.os.PowerManager::class.java)
                    ?.isIgnoringBatteryOptimizations(appContext.packageName) ?: true
            } catch (_: Throwable) { true }
            send(NetInfo(bw, ssid, casting, watching, streamState, rtt, fps, strained, unrestricted))
        } catch (_: Throwable) {
        }
    }

    fun stop() {
        // The dialer is stopped even when the servers are not running.
        dialer.stop()
        if (!running) return
        TempleLog.w("Hub", "servers stopping — the PC will lose this link")
        // The stopping warning above is logged while the sink is still set, so connected PCs still
        // receive it. From here on nothing is mirrored.
        TempleLog.setPcSink(null)
        netCallback?.let { cb ->
            (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .let { try { it.unregisterNetworkCallback(cb) } catch (_: Throwable) {} }
        }
        netCallback = null
        nsd.unregister()
        castServer.stop()
        httpServer.stop()
        running = false
        // Cancelled rather than left to see running cleared, so a quick start() can't find them
        // still going beside its own.
        loops.forEach { it.cancel() }; loops.clear()
    }

    /** Base URL clients use to fetch media, e.g. "http://192.168.1.23:8080". */
    fun baseUrl(): String =
        // the local address best suited to reach the first connected client
        "http://${NetworkUtils.bestIpFor(registry.all().firstOrNull()?.ip)}:$httpPort"

    /** Full URL for a media file already present in [mediaDir]. */
    fun mediaUrl(id: String): String = "${baseUrl()}/media/$id"

    // --- Convenience playback API -------------------------------------------

    fun play(id: String, startMarginMs: Long = 400L) {
        // Start time: now + margin, shifted by the first client's measured clock offset.
        val offset = registry.all().firstOrNull()?.offsetMs ?: 0L
        // Worked example: now 10_000, margin 400 and offset -30 give atMillis 10_370. Only the
        // first listed client's offset is used, and with no client the offset is 0.
        val atMillis = System.currentTimeMillis() + startMarginMs + offset
        send(Play(url = mediaUrl(id), startAt = atMillis))
    }

    fun showImage(id: String, fit: String = "contain") =
        send(ShowImage(url = mediaUrl(id), fit = fit))

    fun prebuffer(id: String) = send(Prebuffer(url = mediaUrl(id)))
    fun idle() = send(Idle)
    fun stopOutput() = send(Stop)
    fun setVolume(value: Int) = send(SetVolume(value))
    fun pause() = send(Pause)
    fun resume() = send(Resume)
    fun seek(positionMs: Long) = send(Seek(positionMs))

    /**
     * The PC's address for the relay's return hop: the newest connected PC whose
     * address is an IPv4 literal, else the first connected PC address that resolves
     * to IPv4, else the host of the last paired PC.
     */
    fun relayHost(): String? {
        val ipv4 = Regex("""\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}""")
        // No DNS needed: a PC that connected by IPv4 address is the answer.
        val connected = registry.all()
            .filter { it.role == "pc" }
            .sortedByDescending { it.connectedAt }
            .map { c -> c.ip.removePrefix("::ffff:") }
        connected.firstOrNull { ipv4.matches(it) }?.let { return it }

        // Otherwise resolve each address and take its first IPv4 result.
        for (ip in connected) {
            if (ip.isBlank()) continue
            val lit = try {
                // getAllByName may do a DNS lookup, so this call can block the caller.
                java.net.InetAddress.getAllByName(ip).firstOrNull { it is java.net.Inet4Address }?.hostAddress
            } catch (_: Throwable) { null }
            if (lit != null) return lit
        }

        // Last resort: the host of the last PC we paired with.
        return CastRuntime.lastPairedPcHost
    }

    /**
     * Ask clients to read the live stream from the local SRT relay. [hasAudio] tells
     * whether the stream carries audio.
     */
    fun liveStart(hasAudio: Boolean = true) = send(LiveStart("srt://127.0.0.1:$srtPort?streamid=#!::r=${Broadcaster.STREAM_NAME},m=read", hasAudio))
    fun liveStop() = send(LiveStop)

    // --- PC configuration -----------------------------------------------------
    fun getConfig() = send(GetConfig)
    fun setConfig(cfg: JsonObject) = send(SetConfig(cfg))
    fun restartPc(what: String) = send(Restart(what))
    fun pushIdleImage(id: String) = send(SetIdleImage(mediaUrl(id)))

    fun sendChat(text: String, to: String = "all") {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        // The same id goes on the local line and on the outgoing message, so later delivered and
        // read receipts can match the local line.
        val id = java.util.UUID.randomUUID().toString()
        val me = myName()
        CastRuntime.addChat(
            CastRuntime.ChatLine(me, trimmed, mine = true, id = id)
        )
        val msg = Chat(
            sender = me, text = trimmed,
            ts = System.currentTimeMillis(), to = to, from = "tablet", id = id,
        )
        // count the connected clients the targets reach
        val targets = parseTargets(to)
        // The count is taken before sending and covers every role in the targets. A target list
        // that parses to an empty set counts as nobody connected.
        val delivered = registry.all().count { it.role in targets }
        registry.sendToRoles(targets, msg)
        if (delivered == 0) {
            CastRuntime.addChat(
                CastRuntime.ChatLine("TempleCast", "Not delivered — nobody is connected right now.", mine = false)
            )
        }
    }

    // Tell every connected client which chat lines this tablet has read.
    fun markChatRead(ids: List<String>) {
        if (ids.isEmpty()) return
        // Receipts go out one per id, in list order, inside a single coroutine.
        scope.launch { ids.forEach { registry.broadcast(ChatRead(id = it, by = "tablet")) } }
    }

    /** Resolve where to send: comma-separated roles; "all" or blank = "pc", "tablet"
     *  and "messenger". */
    private fun parseTargets(to: String): Set<String> = when {
        // "all" is matched exactly, so "ALL" is read as a role name. For example, "pc, messenger"
        // gives {"pc", "messenger"}.
        to.isBlank() || to == "all" -> setOf("pc", "tablet", "messenger")
        else -> to.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Each send runs in its own coroutine on the multi-threaded IO dispatcher. Two sends made in
     * quick succession may reach clients in either order.
     */
    private fun send(msg: CastMessage): Job = scope.launch {
        registry.broadcast(msg)
    }

    // --- Incoming messages ---------------------------------------------------

    private fun onClientMessage(clientId: String, msg: CastMessage) {
        when (msg) {
            is Qos -> {
                latestQos = msg
                // latestQos holds the newest report from any client, while readers are stored per
                // client.
                registry.get(clientId)?.readers = msg.readers
            }
            is State -> registry.get(clientId)?.lastState = msg.current
            is RelayInfo -> registry.get(clientId)?.readers = msg.readers
            is Abr -> quality.value = msg
            is StartShare -> remoteStart.value++
            is StopShare -> remoteStop.value++
            is Chat -> {
                // A sender no longer in the registry is treated as a PC.
                val senderRole = registry.get(clientId)?.role ?: "pc"
                val targets = parseTargets(msg.to)
                // Show it here if this tablet is a target.
                if ("tablet" in targets) {
                    val who = msg.sender.ifBlank { senderRole }
                    val line = CastRuntime.ChatLine(who, msg.text, mine = false, id = msg.id)
                    CastRuntime.addChat(line)
                    scope.launch { CastRuntime.chatIncoming.emit(line) }
                    // Ack delivery back to the sender.
                    if (msg.id.isNotBlank()) registry.get(clientId)?.outbound?.trySend(
                        ChatDelivered(id = msg.id, by = "tablet")
                    )
                }
                // Relay to every other client whose role is among the targets.
                val relayed = msg.copy(from = senderRole)
                // The relayed copy carries the role the hub has on record for the sender, not the
                // role the sender wrote. The sender never gets its own message back.
                registry.all().filter { it.clientId != clientId && it.role in targets }
                    .forEach { it.outbound.trySend(relayed) }
            }
            // Receipts fan out to every other client, like chat.
            is ChatDelivered -> {
                CastRuntime.markDelivered(msg.id, msg.by)
                // Receipts go to every client except the one that sent them, whatever its role.
                registry.all().filter { it.clientId != clientId }
                    .forEach { it.outbound.trySend(msg) }
            }
            is ChatRead -> {
                CastRuntime.markRead(msg.id, msg.by)
                registry.all().filter { it.clientId != clientId }
                    .forEach { it.outbound.trySend(msg) }
            }
            // A client's live diagnostic line: mirror it into our own TempleLog (so the
            // hub's device itself sees it), and relay it on to the other PCs.
            is LogLine -> {
                val client = registry.get(clientId)
                val who = (client?.role ?: "client") + (client?.ip?.takeIf { it.isNotBlank() }?.let { "@$it" } ?: "")
                TempleLog.remote(msg.level, who, msg.text)
                // Only PCs receive the relayed line, never the origin. The text is prefixed with
                // the sender tag.
                registry.all().filter { it.clientId != clientId && it.role == "pc" }
                    .forEach { it.outbound.trySend(LogLine(msg.level, "$who: ${msg.text}", msg.ts)) }
            }
            is Pong -> {
                val client = registry.get(clientId) ?: return
                val now = System.currentTimeMillis()
                // The estimate with the smallest round trip is the least skewed by network delay,
                // so a slower sample never replaces the offset kept from a faster one.
                val sample = ClockSync.sample(msg.t, now, msg.clientTime)
                // Keep the sample with the smallest RTT seen so far.
                if (sample.rttMs < client.bestRttMs) {
                    client.bestRttMs = sample.rttMs
                    client.offsetMs = sample.offsetMs
                }
            }
            else -> Unit
        }
    }
}
