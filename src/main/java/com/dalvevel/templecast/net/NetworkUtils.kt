package com.dalvevel.templecast.net

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /** All IPv4 addresses on all up, non-loopback interfaces, read from NetworkInterface. */
    fun allIpv4(): List<Pair<String, String>> = try {
        // Any exception while listing interfaces yields an empty list, so callers fall back to
        // their defaults instead of failing.
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { ni ->
                ni.inetAddresses.asSequence()
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress }
                    .map { ni.name to (it.hostAddress ?: "") }
            }
            .filter { it.second.isNotBlank() }
            .toList()
    } catch (e: Exception) { emptyList() }

    /** CGNAT range used by Tailscale: 100.64.0.0 – 100.127.255.255.
     *  Checked on parsed octets, not a string prefix. */
    fun isVpnRange(ip: String): Boolean {
        val oct = ip.split(".").mapNotNull { it.toIntOrNull() }
        return oct.size == 4 && oct[0] == 100 && oct[1] in 64..127
    }

    /** Common tunnel interface name prefixes: `tun`, `ts`, `wg`. */
    private fun isVpnIface(name: String) =
        name.startsWith("tun") || name.startsWith("ts") || name.startsWith("wg")

    /** The first IPv4 that is in the CGNAT range or sits on a tunnel interface, if any. */
    fun vpnIp(): String? =
        allIpv4().firstOrNull { isVpnRange(it.second) || isVpnIface(it.first) }?.second

    /** Whether two IPv4 addresses share their first three octets (a flat /24 heuristic,
     *  not real subnet math). */
    private fun sameSubnet24(a: String, b: String): Boolean {
        val pa = a.split("."); val pb = b.split(".")
        // The octets are compared as strings, so "010" and "10" count as different.
        return pa.size == 4 && pb.size == 4 && pa[0] == pb[0] && pa[1] == pb[1] && pa[2] == pb[2]
    }

    /** A non-VPN IPv4 — wlan/eth first; otherwise any address, then 127.0.0.1. */
    fun localIpv4(): String {
        // Sorting on a Boolean puts true first. wlan/eth entries lead, and the stable sort keeps
        // each group in its original order.
        allIpv4()
            .sortedByDescending { it.first.startsWith("wlan") || it.first.startsWith("eth") }
            .firstOrNull { !isVpnRange(it.second) }?.let { return it.second }
        return allIpv4().firstOrNull()?.second ?: "127.0.0.1"
    }

    /**
     * Best local IP to reach a given peer. A peer in the CGNAT range gets our VPN IP;
     * otherwise an address on the peer's own /24 is preferred, then the plain local IP.
     */
    fun bestIpFor(peerIp: String?): String {
        val peer = peerIp?.removePrefix("::ffff:")?.takeIf { it.isNotBlank() }
        if (peer != null) {
            // The peer itself is on the VPN range — hand back our own VPN IP.
            if (isVpnRange(peer)) vpnIp()?.let { return it }
            // Otherwise prefer an address on the peer's own subnet.
            allIpv4().firstOrNull { sameSubnet24(it.second, peer) }?.let { return it.second }
        }
        // No peer hint, or nothing on the peer's subnet in our address list — plain local IP.
        return localIpv4()
    }
}
