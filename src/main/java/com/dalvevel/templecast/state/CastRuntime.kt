package com.dalvevel.templecast.state

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.dalvevel.templecast.library.MediaLibrary
import com.dalvevel.templecast.net.Participant
import com.dalvevel.templecast.net.PcDiscovery
import com.dalvevel.templecast.server.ServerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Process-lifetime singleton holding the running server, the MediaProjection grant,
 * the participant roster and the chat timeline.
 */
object CastRuntime {
    /**
     * Reading any of these before its init call throws UninitializedPropertyAccessException.
     */
    lateinit var library: MediaLibrary; private set
    lateinit var settings: SettingsStore; private set
    lateinit var appContext: Context; private set

    /**
     * Saved PCs.
     * Lazy so it's only initialized after initContext() has been called.
     */
    val savedPcs: SavedPcStore by lazy { SavedPcStore(appContext) }

        /** PCs last seen, lazily created like [savedPcs]. */
        val lastSeenPcs: LastSeenPcStore by lazy { LastSeenPcStore(appContext) }

    /** Running server, or null when stopped. */
    private val _server = MutableStateFlow<ServerManager?>(null)
    val server: StateFlow<ServerManager?> = _server.asStateFlow()

        /** Host of the most recently paired PC, or null. */
    @Volatile var lastPairedPcHost: String? = null

    /**
     * Needs initContext() first, like savedPcs.
     */
    val pcDiscovery: PcDiscovery by lazy { PcDiscovery(appContext) }

        /** Scope the cold restart in coldRestartIfIdle() runs on. */
    private val restartScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Last time the app came to the foreground with the hub idle and the link rebuilt
         *  from scratch — see coldRestartIfIdle(). */
    @Volatile
    private var lastColdRestart: Long = 0L

    /** MediaProjection permission result: (resultCode, data). */
    private val _projectionResult = MutableStateFlow<Pair<Int, Intent>?>(null)
    val projectionResult: StateFlow<Pair<Int, Intent>?> = _projectionResult.asStateFlow()

    /** Live participant roster. */
    private val _participants = MutableStateFlow<List<Participant>>(emptyList())
    val participants: StateFlow<List<Participant>> = _participants.asStateFlow()

    /** Chat timeline. */
    private val _chat = MutableStateFlow<List<ChatLine>>(emptyList())
    val chat: StateFlow<List<ChatLine>> = _chat.asStateFlow()

    /** One-off incoming-message event (never replayed). */
    val chatIncoming = MutableSharedFlow<ChatLine>(extraBufferCapacity = 8)

    /** One-shot "open the Messages sheet" signal (never replayed). */
    val openMessages = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun initLibrary(lib: MediaLibrary) { library = lib }
    fun initSettings(store: SettingsStore) { settings = store }
    /**
     * Holds the application context so this singleton never keeps an Activity alive.
     */
    fun initContext(ctx: Context) { appContext = ctx.applicationContext }

    /**
     * Called when the app is opened. Kicks the log upload and, if a server is running and
     * nothing is being broadcast or shown on a PC wall, stops and restarts the server (dialling
     * the saved PCs again) and PC discovery on restartScope. Restarts are at most once every
     * 20 seconds.
     */
    fun coldRestartIfIdle(reason: String) {
        // Runs on every call, even with no server, and any failure is swallowed.
        runCatching { LogUploader.kick(appContext, "app opened") }
        // The restart acts on the server captured here, even if another one is attached before the
        // coroutine runs.
        val s = _server.value ?: return
        // Leave the link alone while streaming or sharing.
        if (Broadcaster.isStreaming || Broadcaster.shareIntent) {
            TempleLog.i("Hub", "app opened while broadcasting — link left untouched ($reason)")
            return
        }
        // Leave the link alone while any client reports a FILE or LIVE state.
        val states = runCatching {
            // If reading the registry throws, the set is empty and the hub counts as idle.
            s.registry.all().mapNotNull { it.lastState }.toSet()
        }.getOrDefault(emptySet())
        if (states.any { it == "FILE" || it == "LIVE" }) {
            TempleLog.i("Hub", "app opened while the PC wall is showing $states — link left untouched ($reason)")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes can't shorten or stretch the
        // 20-second window.
        if (now - lastColdRestart < 20_000L) return
        // Stamped before the restart is launched, so calls within the next 20 seconds return here
        // even while a rebuild is still running.
        lastColdRestart = now
        TempleLog.i("Hub", "app opened and idle — rebuilding the link from scratch ($reason)")
        // Stop the server, wait briefly, then start it again, dial the saved PCs again and restart
        // PC discovery.
        restartScope.launch {
            // A failed stop is only logged; the start below still runs.
            runCatching { s.stop() }.onFailure { TempleLog.w("Hub", "stop during rebuild: ${it.message}") }
            delay(700)
            runCatching { s.start(); s.setPcTargets(savedPcs.flow.first()) }
                .onFailure { TempleLog.e("Hub", "RESTART FAILED: ${it.message}") }
            // Discovery restarts even if the server start failed, and its own failure is ignored.
            runCatching { pcDiscovery.restart() }
        }
    }

    fun attachServer(s: ServerManager) { _server.value = s }
    fun detachServer() { _server.value = null }
    fun setProjectionResult(value: Pair<Int, Intent>?) { _projectionResult.value = value }
    fun setParticipants(list: List<Participant>) { _participants.value = list }

    /** Mark a message delivered to [by] (a participant name, or "tablet"). Idempotent. */
    fun markDelivered(id: String, by: String) {
        // Receipts are sets, so repeating a name changes nothing.
        updateLine(id) { it.copy(deliveredBy = it.deliveredBy + by) }
    }

    /** Mark a message read by [by] — also implies delivered. */
    fun markRead(id: String, by: String) {
        updateLine(id) { it.copy(deliveredBy = it.deliveredBy + by, readBy = it.readBy + by) }
    }

    private fun updateLine(id: String, transform: (ChatLine) -> ChatLine) {
        // Lines without an id all share the blank id, so without this guard one receipt would
        // stamp every such line at once.
        if (id.isBlank()) return // lines without an id get no receipts
        // Every line with this id is transformed, not just the first.
        _chat.value = _chat.value.map { if (it.id == id) transform(it) else it }
    }

    /** Incoming messages the local user hasn't read yet. */
    fun unreadIncomingIds(): List<String> =
        _chat.value.filter { !it.mine && it.id.isNotBlank() && it.readBy.isEmpty() }.map { it.id }

    /** Local user saw these — stamp them read by "tablet". */
    fun markOwnRead(ids: List<String>) {
        if (ids.isEmpty()) return
        val set = ids.toSet()
        _chat.value = _chat.value.map {
            if (it.id in set) it.copy(readBy = it.readBy + "tablet") else it
        }
    }

    /**
     * Appends at the end, so the timeline keeps arrival order.
     */
    fun addChat(line: ChatLine) { _chat.value = _chat.value + line }

    /** Empty the chat timeline. */
    fun clearChat() {
        _chat.value = emptyList()
    }

    data class ChatLine(
        val sender: String,
        val text: String,
        val mine: Boolean,
        val id: String = "",
        val deliveredBy: Set<String> = emptySet(),
        val readBy: Set<String> = emptySet(),
    )
}
