package com.dalvevel.templecast.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.dalvevel.templecast.state.TempleLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Finds TempleCast PCs on the LAN.
 *
 * - mDNS/NSD: listens for `_templecastpc._tcp.` and resolves found services one at a time,
 *   listing only addresses that answer /info.
 * - Watchdog: periodically runs the finder (beacon + subnet sweeps) and prunes rows whose
 *   /info stops answering.
 */
class PcDiscovery(private val context: Context) {

    private val _pcs = MutableStateFlow<List<PcEndpoint>>(emptyList())
    val pcs: StateFlow<List<PcEndpoint>> = _pcs

    @Volatile private var wanted = false
    private var nsd: NsdManager? = null
    private var listener: NsdManager.DiscoveryListener? = null

    fun restart() {
        stopListener()
        // Short delay before discovery is started again, unless stop() came in between.
        Handler(Looper.getMainLooper()).postDelayed({ if (wanted) start() }, 800L)
    }

    /** Runs one finder scan right away and lists whatever it found. */
    suspend fun sweepNow() {
        // A scan error becomes an empty list, and mergeFinderResults ignores empty lists.
        val found = runCatching { PcFinder.scan(context) }.getOrDefault(emptyList())
        mergeFinderResults(found)
    }

    /**
     * Starts the mDNS listener. Does nothing beyond marking discovery as wanted while a
     * listener is already registered.
     */
    fun start() {
        wanted = true
        if (listener != null) return
        val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager

        val rl = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(t: String) {}
            override fun onServiceFound(s: NsdServiceInfo) {
                enqueueResolve(s)   // single in-flight resolve
            }
            override fun onServiceLost(s: NsdServiceInfo) {
                // Matches on name only, so every row with that name is removed, including rows the
                // finder added.
                _pcs.update { list -> list.filter { it.name != s.serviceName } }
            }
            override fun onDiscoveryStopped(t: String) {}
            override fun onStartDiscoveryFailed(t: String, c: Int) {
                // Drop the listener so the next start() issues discovery again.
                this@PcDiscovery.listener = null
                TempleLog.e(TAG, "mDNS discovery refused by the system (code $c) — finder only")
            }
            override fun onStopDiscoveryFailed(t: String, c: Int) {}
        }

        try {
            mgr.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, rl)
            nsd = mgr
            listener = rl
        } catch (e: Exception) {
            Log.w(TAG, "discover failed", e)
            TempleLog.e(TAG, "mDNS discovery could not start: ${e.message} — only the beacon/sweep finder is left")
        }
    }
    fun stop(clearList: Boolean = true) {
        wanted = false
        stopListener()
        if (clearList) _pcs.value = emptyList()
    }

    private fun stopListener() {
        // Stop failures are ignored. The listener reference is cleared either way, so start() can
        // register a new one.
        try { listener?.let { nsd?.stopServiceDiscovery(it) } } catch (_: Exception) {}
        listener = null
        // Pending resolves and retry counts are dropped so that a later start() begins with an
        // empty queue and fresh budgets.
        synchronized(this) {
            resolveQueue.clear()
            resolveRetries.clear()
            resolving = false
        }
    }

    // ---- Serialized resolve loop --------------------------------------------
    // NsdManager does not handle concurrent resolves well, so resolves are queued
    // locally and only ever one is in flight.
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false
    private val resolveRetries = HashMap<String, Int>()  // keyed on service name only

    private fun enqueueResolve(s: NsdServiceInfo) {
        synchronized(this) { resolveQueue.addLast(s) }
        drainResolve()
    }

    private fun drainResolve() {
        // nsd is set only after discoverServices succeeded. Until then, services stay queued and
        // nothing is resolved.
        val mgr = nsd ?: return
        val next: NsdServiceInfo
        synchronized(this) {
            // Only one resolve is in flight at a time. The flag is cleared in finish(), in the
            // catch below, or by stopListener().
            if (resolving) return
            next = resolveQueue.removeFirstOrNull() ?: return
            resolving = true
        }
        try {
            mgr.resolveService(next, object : NsdManager.ResolveListener {
                override fun onResolveFailed(s: NsdServiceInfo, c: Int) {
                    // A null service name is counted under the empty-string key, so all unnamed
                    // services share one budget.
                    val key = s.serviceName ?: ""
                    val attempt = synchronized(this@PcDiscovery) {
                        val n = (resolveRetries[key] ?: 0) + 1
                        resolveRetries[key] = n
                        n                      // how many times we've tried
                    }
                    Log.w(TAG, "resolve failed $c for $key (attempt $attempt)")
                    TempleLog.w(TAG, "mDNS resolve failed (code $c) for $key, attempt $attempt")
                    // Back off across a few spaced attempts before giving up on this PC.
                    if (attempt <= 4 && listener != null) {
                        // Retries wait 1500, 3000, 4500 and 6000 ms for attempts 1 to 4. The fifth
                        // failure is not retried, and no retry is scheduled once the listener is
                        // gone.
                        Handler(Looper.getMainLooper()).postDelayed({ enqueueResolve(next) }, 1500L * attempt)
                    }
                    finish()
                }
                override fun onServiceResolved(s: NsdServiceInfo) {
                    // Probe every candidate address off the main thread; the first one that
                    // answers /info gets listed.
                    val addrs = addressesOf(s)
                    val name = s.serviceName ?: ""
                    if (addrs.isEmpty()) { finish(); return }
                    Thread {
                        val host = addrs.firstOrNull { probeInfo(it, s.port) }
                        if (host != null) {
                            // /info answered: (re)add it and reset its retry budget.
                            synchronized(this@PcDiscovery) { resolveRetries.remove(name) }
                            val pc = PcEndpoint(name, host, s.port)
                            // Remember its /24 for later finder sweeps.
                            synchronized(seenPrefixes) { seenPrefixes.add(host.substringBeforeLast('.')) }
                            // Every row that shares either the name or the host with the new
                            // endpoint is dropped before it is appended, so one PC never shows up
                            // twice under a changed address or a changed name. Nothing is added
                            // once stop() has ended discovery during the probe.
                            _pcs.update { list -> if (!wanted) list else list.filter { it.name != pc.name && it.host != pc.host } + pc }
                            Log.i(TAG, "PC found: ${pc.name} @ ${pc.host}:${pc.port}")
                            TempleLog.i(TAG, "listed via mDNS: ${pc.name} @ ${pc.host}:${pc.port}" +
                                (if (addrs.size > 1) " (of ${addrs.size} advertised addresses)" else ""))
                        } else {
                            // This shares the per-name counter with onResolveFailed, so resolve
                            // failures and probe misses together use up one budget of four
                            // retries.
                            val attempt = synchronized(this@PcDiscovery) {
                                val n = (resolveRetries[name] ?: 0) + 1
                                resolveRetries[name] = n
                                n
                            }
                            // The PC might just be answering a moment later — try again rather
                            // than giving up on the first draw.
                            TempleLog.w(TAG, "mDNS: none of ${addrs.joinToString()} answered for $name (attempt $attempt)")
                            if (attempt <= 4 && listener != null)
                                // Probe retries wait 2000, 4000, 6000 and 8000 ms. Success removes
                                // the name from resolveRetries, which restores the full budget.
                                Handler(Looper.getMainLooper()).postDelayed({ enqueueResolve(s) }, 2000L * attempt)
                        }
                    }.start()
                    // The slot is freed as soon as the probe thread starts, so the next resolve
                    // runs while this one is still probing. A failed probe re-enters through
                    // enqueueResolve rather than holding the slot.
                    finish()
                }
                private fun finish() {
                    synchronized(this@PcDiscovery) { resolving = false }
                    drainResolve()      // next queued resolve, if any
                }
            })
        } catch (e: Throwable) {
            // resolveService can throw synchronously. Drop this service and unwedge
            // `resolving` so the queue doesn't stall.
            synchronized(this) { resolving = false }
            drainResolve()
        }
    }

    /**
     * Records the /24 prefixes of the given IPv4 hosts so the watchdog's sweeps cover them.
     */
    fun seedPrefixes(hosts: List<String>) {
        // This only checks for four dot-separated groups of 1 to 3 digits. Hostnames and IPv6
        // strings are skipped.
        val octet = Regex("""^\d{1,3}\.\d{1,3}\.\d{1,3}\.\d{1,3}$""")
        synchronized(seenPrefixes) {
            hosts.filter { octet.matches(it) }
                .forEach { seenPrefixes.add(it.substringBeforeLast('.')) }
        }
    }

    private var watchdog: Job? = null
    private var noNetworkLogged = false

    fun startWatchdog(scope: CoroutineScope, everyMs: Long = 12_000L) {
        // Calling this again while the loop is active does nothing, so the interval of the first
        // call stays in effect.
        if (watchdog?.isActive == true) return   // already running
        watchdog = scope.launch {
            while (isActive) {
                delay(everyMs)
                // While discovery is not wanted, the loop keeps running but skips all work.
                if (!wanted) continue

                // Without a network nothing can be reached; keep the current list as it is
                // until it comes back.
                if (!PcFinder.hasNetwork(context)) {
                    if (!noNetworkLogged) {
                        noNetworkLogged = true
                        TempleLog.w(TAG, "this tablet has no Wi-Fi address — keeping the PC list as it is until the network is back (nothing can be reached in the meantime)")
                    }
                    continue
                }
                // This runs on the first round with a network after an offline stretch. mDNS is
                // restarted because the old listener may no longer receive anything.
                if (noNetworkLogged) {
                    noNetworkLogged = false
                    TempleLog.i(TAG, "Wi-Fi is back — searching for the PC again")
                    restart()   // restart mDNS discovery
                }
                if (_pcs.value.isEmpty()) {
                    Log.i(TAG, "no PCs listed - running the finder")
                    // Only log every 5th empty round.
                    if (emptyRounds % 5 == 0) {
                        TempleLog.w(TAG, "no PC listed (round ${emptyRounds + 1}) — running beacon + sweep")
                    }
                    // emptyRounds starts at 0, so the first, sixth, eleventh and later such empty
                    // rounds run the finder verbosely. Discovery restarts after the fifth, tenth
                    // and later such rounds.
                    val chatty = emptyRounds % 5 == 0
                    val listed = runCatching {
                        val direct = PcFinder.scan(context, verbose = chatty).toMutableList()
                        if (direct.isEmpty()) {
                            // Nothing found directly: sweep every /24 seen before.
                            for (p in synchronized(seenPrefixes) { seenPrefixes.toList() }) {
                                direct += PcFinder.scanPrefix(p)
                            }
                        }
                        // Keep one entry per host.
                        direct.distinctBy { it.host }
                    }.getOrDefault(emptyList())
                    mergeFinderResults(listed)
                    // Every 5th empty round, restart mDNS discovery as well.
                    if (emptyRounds % 5 == 4) restart()
                    emptyRounds++
                } else {
                    emptyRounds = 0
                    // PCs listed: still look for more via the beacon and the known /24 sweeps.
                    val direct = runCatching {
                        val found = PcFinder.beacon(context).toMutableList()
                        // mergeFinderResults also drops hosts that are already listed. This set
                        // additionally keeps sweep hits from duplicating beacon hits.
                        val alreadyListed = found.map { it.host }.toSet() + _pcs.value.map { it.host }
                        for (p in synchronized(seenPrefixes) { seenPrefixes.toList() })
                            for (f in PcFinder.scanPrefix(p))
                                if (f.host !in alreadyListed) found += f
                        found
                    }.getOrDefault(emptyList())
                    mergeFinderResults(direct)

                    val listed = _pcs.value
                    // Rows are probed one after another, each allowed up to 700 ms to connect and
                    // 700 ms to read, so a round gets longer as the list grows.
                    val dead = listed.filter { pc ->
                        val alive = runCatching {
                            // Only a JSON body with "ok" set to true counts as alive. A missing
                            // field, a non-JSON body or an HTTP error all count as a miss.
                            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { probeInfo(pc.host, pc.port) }
                        }.getOrDefault(false)
                        !alive
                    }

                    val deadHosts = dead.map { it.host }.toSet()
                    // Forget counters for rows that are no longer listed.
                    probeFails.keys.retainAll(listed.map { it.host }.toSet())
                    // Count consecutive missed probes per row; a row that answered starts over.
                    for (h in deadHosts) probeFails[h] = (probeFails[h] ?: 0) + 1
                    for (pc in listed) {
                        if (pc.host !in deadHosts) probeFails.remove(pc.host)
                    }

                    // The PC must miss 2 consecutive probes before disappearing.
                    val goneHosts = deadHosts.filter { (probeFails[it] ?: 0) >= 2 }.toSet()
                    // If stop() ran during this round, nothing is pruned and the counts stay.
                    if (goneHosts.isNotEmpty() && wanted) {
                        Log.i(TAG, "pruned unreachable PC row(s): ${goneHosts.joinToString()}")
                        TempleLog.w(TAG, "dropped unreachable PC row(s): ${goneHosts.joinToString()}")
                        _pcs.update { list -> list.filter { it.host !in goneHosts } }
                        for (h in goneHosts) probeFails.remove(h)
                    }
                }
            }
        }
    }

    private fun mergeFinderResults(found: List<PcFinder.Found>) {
        // After stop(), finder results are discarded, including results from a sweepNow() already
        // in flight.
        if (found.isEmpty() || !wanted) return
        // Learn from where the PC itself said it was: its /24 gets swept in full next time.
        synchronized(seenPrefixes) { found.forEach { seenPrefixes.add(it.host.substringBeforeLast('.')) } }
        val known = _pcs.value.map { it.host }.toSet()
        val newOnes = found.filter { it.host !in known }
        if (newOnes.isNotEmpty()) {
            _pcs.update { list -> list + newOnes.map { PcEndpoint(it.name, it.host, it.port) } }
            Log.i(TAG, "finder listed ${newOnes.size} PC(s): " +
                newOnes.joinToString { "${it.name}@${it.host}" })
            TempleLog.i(TAG, "listed ${newOnes.size} PC(s) via finder: " +
                newOnes.joinToString { "${it.name}@${it.host}" })
        }
    }

    // Consecutive failed /info probes per row, keyed by host.
    private val probeFails = HashMap<String, Int>()
    private var emptyRounds = 0

    // /24 prefixes (a.b.c) where PCs were found or that were seeded; swept by the watchdog.
    private val seenPrefixes = mutableSetOf<String>()

    // ---- Candidate addresses and /info probe -----------------------------
    // Only IPv4 addresses are kept.
    private fun addressesOf(s: NsdServiceInfo): List<String> {
        // Insertion order is kept and duplicates are dropped, so the NSD-resolved address is
        // probed first and each address is probed only once.
        val out = LinkedHashSet<String>()
        // 1. The address NsdManager resolved for us.
        s.host?.hostAddress?.takeIf { !it.contains(":") }?.let { out.add(it) }
        // 2. Every address the service advertised (API 34+).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // hostAddresses exists only on API 34+. Any error there just leaves out this source.
            val self = runCatching { s.hostAddresses }.getOrNull()
            self?.mapNotNull { it.hostAddress }?.filter { !it.contains(":") }?.forEach { out.add(it) }
        }
        // 3. Comma-separated addresses from the TXT "ips" record.
        runCatching {
            // A missing or unreadable "ips" entry adds nothing. Entries containing ":" are treated
            // as IPv6 and skipped.
            s.attributes["ips"]?.let { raw ->
                String(raw, Charsets.UTF_8).split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.contains(":") }
                    .forEach { out.add(it) }
            }
        }
        return out.toList()
    }

    private fun probeInfo(host: String, port: Int): Boolean = try {
        val conn = java.net.URL("http://$host:$port/info").openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 700; conn.readTimeout = 700
        val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        org.json.JSONObject(body).optBoolean("ok")
    } catch (e: Throwable) { false }

    companion object {
        const val SERVICE_TYPE = "_templecastpc._tcp."
        private const val TAG = "PcDiscovery"
    }
}
