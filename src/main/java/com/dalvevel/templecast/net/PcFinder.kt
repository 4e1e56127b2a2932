package com.dalvevel.templecast.net

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.util.Log
import com.dalvevel.templecast.state.TempleLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds Temple PCs on the local network in two ways, fastest first:
 *
 *  1. **UDP beacon** — we broadcast `TEMPLECAST_DISCOVER v1` to `BEACON_PORT`
 *     and collect JSON replies for a short window.
 *
 *  2. **Subnet sweep** — `GET /info` against every host in each /24 we have
 *     an address on. Used when the beacon got nothing or a deep scan is
 *     requested. `/info` returns the PC's name.
 */
object PcFinder {

    private const val TAG = "PcFinder"
    private const val BEACON_PORT = 8766

    data class Found(val host: String, val name: String, val port: Int)

    /**
     * Try the UDP beacon first (fast), then fall through to a TCP/HTTP sweep
     * if the beacon got nothing or [deep] is set. Returns every Temple PC reachable.
     * [verbose] governs the finder's own log lines.
     */
    suspend fun scan(context: Context, port: Int = 8765, timeoutMs: Int = 350, deep: Boolean = true, verbose: Boolean = true): List<Found> =
        withContext(Dispatchers.IO) {
            val beaconHits = beacon(context)
            if (beaconHits.isNotEmpty()) {
                if (verbose) TempleLog.i(TAG, "beacon answered: " +
                    beaconHits.joinToString { "${it.name}@${it.host}" })
                // With deep set, beacon hits are kept and the sweep still runs to catch PCs that
                // did not answer the beacon.
                if (!deep) return@withContext beaconHits
            }
            val prefixes = localPrefixes(context)
            if (prefixes.isEmpty()) {
                if (verbose) TempleLog.w(TAG, "no IPv4 network to scan — phone has no usable Wi-Fi address")
                // Without a prefix to sweep, whatever the beacon found is still returned.
                return@withContext beaconHits
            }
            val out = mutableListOf<Found>()
            for (prefix in prefixes) {
                // Hosts .0 and .255 are skipped. Each probe blocks an IO thread, so a /24 finishes
                // in several timeout rounds rather than one.
                val results = (1..254).map { last ->
                    async { probe("$prefix.$last", port, timeoutMs) }
                }.awaitAll().filterNotNull()
                out.addAll(results)
            }
            /**
             * distinctBy keeps the first entry per host, so a beacon hit, which carries the
             * advertised ws port, wins over a sweep result for the same host.
             */
            val all = (beaconHits + out).distinctBy { it.host }
            if (verbose) TempleLog.i(TAG, "swept ${prefixes.joinToString { "$it.0/24" }} -> " +
                if (all.isEmpty()) "no PC answered" else all.joinToString { "${it.name}@${it.host}" })
            all
        }

    /**
     * Send the discover beacon and listen for replies.
     *
     * The discover packet goes twice to every per-interface broadcast address
     * plus `255.255.255.255`; replies are then collected until [windowMs]
     * has passed. Replies are keyed by IP, so duplicates collapse.
     */
    suspend fun beacon(context: Context, windowMs: Long = 700L): List<Found> =
        withContext(Dispatchers.IO) {
            // Insertion order follows the first reply from each IP, while later replies from the
            // same IP overwrite its entry.
            val found = LinkedHashMap<String, Found>()
            try {
                DatagramSocket().use { sock ->
                    sock.broadcast = true
                    sock.soTimeout = 250
                    val probe = "TEMPLECAST_DISCOVER v1".toByteArray()
                    // Per-interface broadcasts plus the limited broadcast address.
                    val targets = broadcastAddresses() + InetAddress.getByName("255.255.255.255")
                    // Each target gets the probe twice.
                    repeat(2) {
                        for (bcast in targets) {
                            // A failed send to one target is ignored so the remaining targets
                            // still get the probe.
                            runCatching {
                                sock.send(DatagramPacket(probe, probe.size, bcast, BEACON_PORT))
                            }
                        }
                    }
                    val deadline = SystemClock.elapsedRealtime() + windowMs
                    // The buffer is reused for every packet. A reply over 1024 bytes is cut off,
                    // fails JSON parsing and is silently dropped by runCatching.
                    val buf = ByteArray(1024)
                    // soTimeout makes receive return every 250 ms so this deadline gets rechecked.
                    // The window can therefore run up to about 250 ms past windowMs.
                    while (SystemClock.elapsedRealtime() < deadline) {
                        val pkt = DatagramPacket(buf, buf.size)
                        try {
                            sock.receive(pkt)
                            runCatching {
                                val body = String(pkt.data, 0, pkt.length)
                                val obj = JSONObject(body)
                                if (obj.optBoolean("templecast")) {
                                    // The reply's own "ip" field is preferred over the sender
                                    // address. A reply with neither is dropped.
                                    val ip = obj.optString("ip").ifBlank { pkt.address?.hostAddress ?: "" }
                                    if (ip.isNotBlank()) {
                                        val name = obj.optString("name").ifBlank { ip }
                                        val ws = obj.optInt("ws", 8765)
                                        found[ip] = Found(host = ip, name = name, port = ws)
                                    }
                                }
                            }
                        } catch (_: SocketTimeoutException) { /* keep waiting until deadline */ }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "beacon probe failed: ${t.message}")
            }
            found.values.toList()
        }

    /** Scan an explicit /24 prefix. */
    suspend fun scanPrefix(prefix: String, port: Int = 8765, timeoutMs: Int = 500): List<Found> =
        withContext(Dispatchers.IO) {
            (1..254).map { last ->
                async { probe("$prefix.$last", port, timeoutMs) }
            }.awaitAll().filterNotNull()
        }

    /**
     * Broadcast addresses of every interface that is up and not loopback
     * (e.g. 192.168.1.255). The discover beacon is sent to each of them.
     */
    internal fun broadcastAddresses(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        runCatching {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback) continue
                for (iface in nif.interfaceAddresses) {
                    iface.broadcast?.let { out.add(it) }
                }
            }
        }
        // Several interfaces or addresses can share one broadcast address, so duplicates are
        // removed to avoid extra sends.
        return out.distinct()
    }

    /** Quick boolean: are we even attempting an IPv4 LAN scan? */
    fun hasNetwork(context: Context): Boolean = localPrefixes(context).isNotEmpty()

    /**
     * /24 prefixes (e.g. `192.168.1`) for the IPv4 addresses the phone has.
     * Walks EVERY network — not just the active one. Dedups overlaps and
     * returns at most three prefixes.
     */
    internal fun localPrefixes(context: Context): List<String> {
        val out = mutableListOf<String>()
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            for (network in cm.allNetworks) {
                val props = cm.getLinkProperties(network) ?: continue
                for (la in props.linkAddresses) {
                    val addr = la.address as? Inet4Address ?: continue
                    if (addr.isLoopbackAddress) continue
                    val host = addr.hostAddress ?: continue
                    out.add(host.substringBeforeLast('.'))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not read local addresses: ${e.message}")
        }
        // The cap limits a sweep to at most 3 × 254 = 762 probes.
        return out.distinct().take(3)
    }

    internal fun probe(host: String, port: Int, timeoutMs: Int): Found? {
        return try {
            val conn = URL("http://$host:$port/info").openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            // A non-2xx status makes inputStream throw, which ends up as null below.
            // The connection is released on every path, an error status included.
            val body = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
            val obj = JSONObject(body)
            // A missing "ok" counts as false, so only hosts that answer with ok true are reported.
            if (!obj.optBoolean("ok")) return null
            val pc = obj.optString("pc").ifBlank { host }
            Found(host = host, name = pc, port = port)
        } catch (_: Exception) {
            null
        }
    }
}
