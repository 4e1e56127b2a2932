package com.dalvevel.templecast.net

import com.dalvevel.templecast.state.CastRuntime
import com.dalvevel.templecast.state.ClientRegistry
import com.dalvevel.templecast.state.ConnectedClient
import com.dalvevel.templecast.state.TempleLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The mobile dials each saved PC's server instead of waiting to be found.
 *
 * Each saved PC gets one persistent loop: connect (with the PC's pairing code),
 * read the PC's [Hello], answer with a [Welcome], then attach it into the shared
 * [SessionTable] + [ClientRegistry] and pump the messages into the cast session.
 * When the link drops we back off and redial; a PC server that isn't up yet is
 * fine, we keep trying.
 */
class PcDialer(
    private val registry: ClientRegistry,
    private val table: SessionTable,
    private val onMessage: (clientId: String, message: CastMessage) -> Unit,
    private val onConnected: (ConnectedClient) -> Unit,
    private val onDisconnected: (clientId: String) -> Unit,
    private val backoffMinMs: Long = 2_000,
    private val backoffMaxMs: Long = 15_000
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jobs = mutableMapOf<String, Job>()

    private val client: HttpClient by lazy {
        HttpClient(CIO) { install(WebSockets) }
    }

    // Per-PC state: keys with a live link, and the last failure message per key.
    private val _connected = MutableStateFlow<Set<String>>(emptySet())
    val connected: StateFlow<Set<String>> = _connected
    private val _errors = MutableStateFlow<Map<String, String>>(emptyMap())
    val errors: StateFlow<Map<String, String>> = _errors

    private fun key(pc: SavedPc) = "${pc.host}:${pc.port}"

    /** Reconcile the dialed set against the current saved list: dial newly-saved
     *  PCs, and cancel loops for PCs that were forgotten. */
    @Synchronized
    fun setTargets(targets: List<SavedPc>) {
        // Entries are keyed by host:port only, so two saved PCs with the same address collapse to
        // the last one, and the pairing code is not part of the key.
        val want = targets.associateBy { key(it) }
        for ((k, job) in jobs.toList()) {
            if (k !in want) { job.cancel(); jobs.remove(k); markDown(k) }
        }
        for ((k, pc) in want) {
            // A PC that is already being dialed keeps the SavedPc it was launched with; a later
            // entry with the same key is not applied to it.
            if (k !in jobs) jobs[k] = scope.launch { dialLoop(pc) }
        }
    }

    /** Stop all loops. */
    @Synchronized
    fun stop() {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        _connected.value = emptySet()
    }

    private fun markUp(k: String) {
        _connected.update { it + k }
        _errors.update { it - k }
    }

    private fun markDown(k: String, why: String? = null) {
        _connected.update { it - k }
        if (why != null) _errors.update { it + (k to why) }
    }

    private suspend fun dialLoop(pc: SavedPc) {
        val k = key(pc)
        // Log only when the error changes or on every 10th failure, not every
        // retry. Reset once it's up (below), so a later failure logs again.
        var lastError: String? = null
        var failures = 0
        var backoff = backoffMinMs
        // Cancelling one job leaves the scope active, so a cancelled loop ends when delay throws
        // instead of at this check.
        while (scope.isActive) {
            val up = try {
                dialOnce(pc)
            } catch (t: Throwable) {
                // A cancelled loop (PC forgotten, stop()) ends here instead of marking an error; a
                // handshake timeout still counts as a failed dial.
                currentCoroutineContext().ensureActive()
                val why = friendlyError(t)
                markDown(k, why)
                failures++
                if (why != lastError || failures % 10 == 1) {
                    lastError = why
                    TempleLog.w(TAG, "PC dial $k failed (#$failures): $why [${t.message}]")
                }
                false
            }
            if (up) {
                failures = 0
                lastError = null
            }
            // Clears only the live flag. The error set by a failed attempt stays visible until the
            // next successful link.
            markDown(k)
            // Doubles after each failure and resets after a link that was up. With the defaults
            // this gives 2000, 4000, 8000, 15000, 15000… ms.
            backoff = if (up) backoffMinMs else (backoff * 2).coerceAtMost(backoffMaxMs)
            delay(backoff)
        }
    }

    /** One connection lifetime. Returns true once the link was established and
     *  has since closed, false (with an error marked) if the peer is not a
     *  TempleCast PC; throws on connect/handshake failure. */
    private suspend fun dialOnce(pc: SavedPc): Boolean {
        var reached = false
        val qs = if (pc.code.isNotBlank()) "?code=${pc.code}" else ""
        client.webSocket("ws://${pc.host}:${pc.port}${CastPaths.WS}$qs") {
            // The PC must speak first. A non-text first frame gives null and is treated as not a
            // TempleCast PC. A timeout throws out of dialOnce and counts as a failed dial.
            val first = withTimeout(10_000) { (incoming.receive() as? Frame.Text)?.readText() }
            val hello = first?.let { Protocol.decode(it) } as? Hello
            if (hello == null) {
                markDown(key(pc), "That address answered, but it is not a TempleCast PC.")
                // This returns false without throwing, so dialLoop backs off as it does for a
                // failure, and the error marked here is kept.
                return@webSocket
            }
            // Introduce ourselves to the PC. We're the dialer here, so the PC
            // already knows where to reach us; the Welcome carries who we are.
            send(
                Protocol.encode(
                    Welcome(
                        accepted = true,
                        serverTime = System.currentTimeMillis(),
                        deviceId = NsdRegistrar.stableId(CastRuntime.appContext)
                    )
                )
            )
            markUp(key(pc))
            TempleLog.i(TAG, "control link to ${key(pc)} established (we dialled)")
            // Set only after the Welcome is sent, so a drop during the handshake still counts as a
            // failed dial.
            reached = true
            // Attach into the shared session table with the PC's identity, then
            // stream its messages into the cast session until the link drops.
            runCastSession(
                hello = hello,
                remoteIp = pc.host,
                registry = registry,
                table = table,
                onMessage = onMessage,
                onConnected = onConnected,
                onDisconnected = onDisconnected,
                tag = TAG
            )
        }
        return reached
    }

    /** Map a raw socket failure to a message the user can act on. */
    private fun friendlyError(t: Throwable): String {
        // With no message, nothing matches and the result is "Could not connect." The first
        // matching branch wins.
        val m = (t.message ?: "").lowercase()
        return when {
            "403" in m || "forbidden" in m -> "Wrong pairing code."
            "refused" in m || "econnrefused" in m ->
                "PC found, but TempleCast is not running on it."
            "timed out" in m || "timeout" in m -> "No answer — check the address and that both are online."
            "unable to resolve" in m || "nodename" in m -> "That address could not be found."
            else -> "Could not connect."
        }
    }

    companion object {
        private const val TAG = "PcDialer"
    }
}
