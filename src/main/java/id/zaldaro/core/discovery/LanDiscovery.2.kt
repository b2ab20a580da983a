package id.zaldaro.core.discovery

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

const val DISCOVERY_GROUP = "239.255.41.83"
const val DISCOVERY_PORT = 41831
private const val ANNOUNCE_INTERVAL_MS = 2000L
/**
 * Equals four ANNOUNCE_INTERVAL_MS periods.
 */
private const val PEER_TIMEOUT_MS = 8000L

/** Alamat IPv4 dari semua interface aktif, tanpa loopback dan link-local. */
fun localIpv4Addresses(): List<String> =
    Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
        .flatMap { Collections.list(it.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .filterNot { it.isLinkLocalAddress }
        .mapNotNull { it.hostAddress }
