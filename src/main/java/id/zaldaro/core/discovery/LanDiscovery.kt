package id.zaldaro.core.discovery

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FrameCodec
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Base64
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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

/**
 * Discovers Zaldaro peers on the local network via multicast/broadcast UDP.
 *
 * Every instance both announces itself on a timer and listens for inbound
 * announcements. Each announcement is sent to the multicast group and also
 * as a UDP broadcast to every network interface's broadcast address.
 */
class LanDiscovery(
    private val scope: CoroutineScope,
    private val self: () -> Announcement,
    private val port: Int = DISCOVERY_PORT,
    private val includeLoopback: Boolean = false
) {
    private val group: InetAddress = InetAddress.getByName(DISCOVERY_GROUP)

    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()

    /** Peers indexed by fingerprint so a TTL can drop stale entries. */
    private val known = LinkedHashMap<String, Peer>()

    private var socket: MulticastSocket? = null
    private var jobs: List<Job> = emptyList()

    fun start() {
        if (socket != null) return
        val s = MulticastSocket(port).apply {
            broadcast = true
            // The one-second timeout wakes receive() regularly so the loop condition is rechecked.
            soTimeout = 1000
            // A TTL of 1 keeps multicast packets on the local link.
            timeToLive = 1
        }
        // A failed join on one interface is ignored so the other interfaces still join.
        interfaces().forEach { nif -> runCatching { s.joinGroup(InetSocketAddress(group, port), nif) } }
        socket = s

        jobs = listOf(
            scope.launch(Dispatchers.IO) { receiveLoop(s) },
            scope.launch(Dispatchers.IO) {
                while (isActive) {
                    announce(s)
                    expire()
                    delay(ANNOUNCE_INTERVAL_MS)
                }
            }
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        socket?.close()
        socket = null
        synchronized(known) { known.clear() }
        _peers.value = emptyList()
    }

    private fun interfaces(): List<NetworkInterface> =
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter { nif ->
            runCatching {
                nif.isUp && nif.supportsMulticast() && (includeLoopback || !nif.isLoopback) &&
                    Collections.list(nif.inetAddresses).any { it is Inet4Address }
            }.getOrDefault(false)
        }

    // Synchronized: the timer and receiveLoop both announce, and each sets the socket's interface.
    @Synchronized
    private fun announce(s: MulticastSocket) {
        val bytes = FrameCodec.json.encodeToString(Announcement.serializer(), self()).toByteArray(Charsets.UTF_8)
        interfaces().forEach { nif ->
            // Multicast on this interface.
            runCatching {
                // Setting the interface before sending routes the multicast out through this
                // interface.
                s.networkInterface = nif
                s.send(DatagramPacket(bytes, bytes.size, group, port))
            }
            // Broadcast to each of the interface's broadcast addresses.
            nif.interfaceAddresses.mapNotNull { it.broadcast }.forEach { bcast ->
                runCatching { s.send(DatagramPacket(bytes, bytes.size, bcast, port)) }
            }
        }
    }

    private fun receiveLoop(s: MulticastSocket) {
        // A datagram longer than 2048 bytes is truncated into this buffer, so it fails to parse
        // and is skipped.
        val buf = ByteArray(2048)
        // Our own key is read once, when the loop starts.
        val myKey = self().publicKey
        while (scope.isActive && !s.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (_: Exception) {
                // Any other error, such as the socket being closed by stop(), ends the loop.
                return
            }
            val ann = runCatching {
                FrameCodec.json.decodeFromString(
                    Announcement.serializer(),
                    String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                )
            }.getOrNull() ?: continue
            if (ann.publicKey == myKey) continue // ignore our own broadcasts
            // Validate: reject a port we couldn't connect to, and require the
            // public key to decode to 32 bytes.
            if (ann.port !in 1..65535) continue
            val keyBytes = runCatching { Base64.getDecoder().decode(ann.publicKey) }.getOrNull() ?: continue
            if (keyBytes.size != 32) continue
            val fp = fingerprintOf(keyBytes)
            var fresh = false
            synchronized(known) {
                // Checked under the same lock as the insert, so only the first sighting of a
                // fingerprint triggers the immediate announce below.
                fresh = !known.containsKey(fp)
                // Re-announcements replace the entry, which refreshes host and lastSeen. Name and
                // platform are capped at 64 and 16 characters.
                known[fp] = Peer(
                    name = ann.name.take(64),
                    platform = ann.platform.take(16),
                    publicKey = keyBytes,
                    fingerprint = fp,
                    host = packet.address.hostAddress,
                    port = ann.port,
                    lastSeen = System.currentTimeMillis()
                )
            }
            publish()
            // Announce right away to a newly-discovered peer instead of waiting
            // for the next tick.
            if (fresh) runCatching { announce(s) }
        }
    }

    private fun expire() {
        val now = System.currentTimeMillis()
        // An entry is dropped once more than 8000 ms have passed since it was last seen. With
        // announcements every 2000 ms, a peer last heard at t=0 survives until the first expire()
        // after t=8000, which is roughly three missed announcements.
        synchronized(known) { known.values.removeAll { now - it.lastSeen > PEER_TIMEOUT_MS } }
        publish()
    }

    private fun publish() {
        _peers.value = synchronized(known) { known.values.sortedBy { it.name.lowercase() } }
    }
}
