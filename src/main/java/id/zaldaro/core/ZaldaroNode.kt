package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.discovery.Announcement
import id.zaldaro.core.discovery.LanDiscovery
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer
import id.zaldaro.core.discovery.localIpv4Addresses
import id.zaldaro.core.protocol.DEFAULT_TRANSFER_PORT
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.Hello
import id.zaldaro.core.relay.RelayClient
import id.zaldaro.core.relay.RelayConnection
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.IncomingOffer
import id.zaldaro.core.transfer.PartialReceive
import id.zaldaro.core.transfer.ProgressListener
import id.zaldaro.core.transfer.ResumeHooks
import id.zaldaro.core.transfer.TransferOutcome
import id.zaldaro.core.transfer.receiveFiles
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet

/**
 * Membersihkan nama perangkat: karakter kontrol dibuang, spasi tepi dipangkas, lalu
 * dipotong ke [MAX_DEVICE_NAME] karakter; nama yang kosong menjadi "Perangkat".
 */
fun cleanDeviceName(name: String): String =
    name.filter { it.code >= 0x20 }.trim().take(MAX_DEVICE_NAME).ifEmpty { "Perangkat" }

/**
 * Counted in Kotlin chars after trimming. For example, a 50-char name keeps its first 40.
 */
const val MAX_DEVICE_NAME = 40

/** Jeda backoff penyambungan ulang transfer yang putus di tengah jalan. */
val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)

/**
 * Satu titik Zaldaro: server file, penemuan, dan klien.
 */
class ZaldaroNode(
    internal val identity: DeviceIdentity,
    deviceName: String,
    private val platform: String,
    private val sinkFactory: FileSinkFactory,
    private val scope: CoroutineScope,
    private val preferredPort: Int = DEFAULT_TRANSFER_PORT,
    private val decisionTimeoutMs: Long = 120_000,
    /** Berapa lama transfer terputus ditahan agar bisa disambung ulang. */
    private val resumeTimeoutMs: Long = 30 * 60_000,
    enableDiscovery: Boolean = true,
    /** URL relay; bila null, titik ini hanya bisa dijangkau di LAN yang sama. */
    val relayUrl: String? = null,
    private val trustStore: TrustStore = MemoryTrustStore(),
) {
    private val _trusted = MutableStateFlow(trustStore.load())

    val trusted: StateFlow<List<TrustedDevice>> = _trusted.asStateFlow()

    fun trustedDevice(fingerprint: String): TrustedDevice? {
        return _trusted.value.firstOrNull { it.fingerprint == fingerprint }
    }

    fun trust(publicKey: ByteArray, name: String) {
        val device = TrustedDevice.of(publicKey, name)
        // The entry with the same fingerprint is replaced, so a device is listed at most once.
        updateTrusted { list ->
            list.filterNot { it.fingerprint == device.fingerprint } + device
        }
    }

    fun untrust(fingerprint: String) {
        updateTrusted { list -> list.filterNot { it.fingerprint == fingerprint } }
    }

    fun setAutoAccept(fingerprint: String, enabled: Boolean) {
        updateTrusted { list ->
            list.map { if (it.fingerprint == fingerprint) it.copy(autoAccept = enabled) else it }
        }
    }

    private fun updateTrusted(transform: (List<TrustedDevice>) -> List<TrustedDevice>) {
        // The list stays sorted by name, ignoring case, after every change.
        val next = _trusted.updateAndGet { list ->
            transform(list).sortedBy { it.name.lowercase() }
        }
        // A failed save is ignored. The list in memory still changes but may not survive a
        // restart.
        runCatching { trustStore.save(next) }
    }

    fun targetFor(peer: Peer): SendTarget {
        val device = trustedDevice(peer.fingerprint) ?: return SendTarget.from(peer)
        // A trusted device adds its stored key, so the handshake can check the peer against it.
        return SendTarget.from(peer).copy(expectedKey = device.publicKeyBytes)
    }

    /** Nama perangkat dapat diganti saat aplikasi berjalan. */
    @Volatile
    var deviceName: String = cleanDeviceName(deviceName)
        set(value) {
            field = cleanDeviceName(value)
        }

    private val relay = relayUrl?.let { RelayClient(it) }

    /** Ruang relay, diturunkan dari kunci publik. */
    val room: String = RelayClient.roomFor(identity.publicKey)

    private val _relayState = MutableStateFlow(RelayState(RelayStatus.Off))
    val relayState: StateFlow<RelayState> = _relayState.asStateFlow()

    private val _transfers = MutableStateFlow<List<TransferState>>(emptyList())
    val transfers: StateFlow<List<TransferState>> = _transfers.asStateFlow()

    /** Tawaran masuk yang menunggu. Antarmuka menampilkannya dan memutuskannya. */
    private val _pendingOffers = MutableStateFlow<List<PendingOffer>>(emptyList())
    val pendingOffers: StateFlow<List<PendingOffer>> = _pendingOffers.asStateFlow()

    private val discovery = if (enableDiscovery) {
        LanDiscovery(scope, ::announcement)
    } else {
        null
    }

    /**
     * With discovery off, this list stays empty for good.
     */
    val peers: StateFlow<List<Peer>> = discovery?.peers ?: MutableStateFlow(emptyList())

    private var relayJob: Job? = null

    /** Panggilan yang sedang menunggu di ruang, agar bisa ditutup ketika aplikasi dimatikan. */
    @Volatile
    private var waitingRelay: RelayConnection? = null
    private var expiryJob: Job? = null
    private var server: ServerSocket? = null
    private var serverJob: Job? = null
    internal val sockets = ConcurrentHashMap<String, Closeable>()
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()

    private data class ResumeKey(val peer: String, val transferId: String)

    private class Parked(val partial: PartialReceive, val uiId: String, val parkedAt: Long)

    private val parked = ConcurrentHashMap<ResumeKey, Parked>()
    private val activeReceives = ConcurrentHashMap<ResumeKey, Pair<String, Closeable>>()
    private val resumedFrom = ConcurrentHashMap<String, String>()

    val fingerprint: String get() = identity.fingerprint

    /**
     * The port is 0 before start() and after stop().
     */
    val port: Int get() = server?.localPort ?: 0

    /** Hello dibuat ulang tiap kali, sehingga nama perangkat terbaru ikut terkirim. */
    internal val hello: ByteArray get() = FrameCodec.encodeHello(Hello(deviceName, platform))

    fun start() {
        // A second start() does nothing while running. stop() clears server, so the node can start
        // again.
        if (server != null) return
        // Pakai port tetap bila bisa; bila sudah dipakai, pakai port acak.
        server = runCatching { ServerSocket(preferredPort) }.getOrElse { ServerSocket(0) }
        val serverSocket = server!!
        serverJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val socket = try {
                    serverSocket.accept()
                } catch (e: IOException) {
                    // accept() throws once stop() closes the server socket. This ends the loop.
                    break
                }
                acceptIncoming(Link.of(socket))
            }
        }
        discovery?.start()
        if (relay != null) {
            relayJob = scope.launch(Dispatchers.IO) { relayLoop(relay) }
        }
        expiryJob = scope.launch {
            while (isActive) {
                delay(30_000)
                expireParked()
            }
        }
    }

    /**
     * Menahan satu panggilan yang menunggu di ruang relay; setiap pengirim yang
     * datang ditangani, lalu panggilan baru dibuka.
     */
    private suspend fun relayLoop(relay: RelayClient) {
        var backoff = 2_000L
        // relayJob can still be null when this loop first runs. "!= false" treats that as running.
        while (scope.isActive && relayJob?.isActive != false) {
            try {
                _relayState.value = RelayState(RelayStatus.Connecting)
                val link = relay.host(
                    room,
                    identity.keyPair,
                    { waitingRelay = it },
                    {
                        _relayState.value = RelayState(RelayStatus.Online)
                        // The backoff is reset only once the relay confirms the wait, not when the
                        // connection is opened.
                        backoff = 2_000L
                    },
                )
                waitingRelay = null
                // Each guest is handled in its own coroutine, so the loop can open a new waiting
                // call at once.
                scope.launch(Dispatchers.IO) { handleIncoming(Link.of(link)) }
            } catch (e: Exception) {
                waitingRelay = null
                // A cancelled relayJob means stop() closed the wait. Quit without showing an
                // error.
                if (relayJob?.isActive == false) return
                _relayState.value = RelayState(RelayStatus.Error, e.message)
                // Jeda menaik agar relay yang mati tidak disedot terus.
                delay(backoff)
                // The delay doubles from 2 s: 4, 8, 16, 32, then capped at 60 s.
                backoff = (backoff * 2).coerceAtMost(60_000L)
            }
        }
    }

    fun stop() {
        expiryJob?.cancel()
        // With now = Long.MAX_VALUE every parked entry counts as expired. Each one is aborted and
        // marked failed.
        expireParked(Long.MAX_VALUE)
        relayJob?.cancel()
        waitingRelay?.close()
        _relayState.value = RelayState(RelayStatus.Off)
        discovery?.stop()
        serverJob?.cancel()
        server?.close()
        server = null
        // Closing the links makes their handleIncoming or send coroutines end with an exception.
        sockets.values.forEach { runCatching { it.close() } }
        // Tawaran yang masih menunggu ditolak, agar pemanggilnya tidak tertahan
        // di withTimeoutOrNull.
        _pendingOffers.value.forEach { it.reject() }
    }

    /** Informasi yang ditautkan untuk diberikan kepada perangkat lain. */
    fun pairingInfo(): PairingInfo = PairingInfo(
        deviceName,
        identity.publicKey,
        port,
        localIpv4Addresses(),
        relayUrl,
        if (relayUrl != null) room else null,
    )

    /** Batalkan transfer. */
    fun cancel(transferId: String) {
        // Kept so fail() reports Cancelled instead of Failed when the closed socket throws. Ids
        // are never removed from this set.
        cancelled.add(transferId)
        // Transfer yang terputus tidak punya soket untuk ditutup: mereka menunggu
        // di penyimpanan sementara. Buang di sini, kalau tidak bagian yang sudah
        // masuk tertahan selama resumeTimeoutMs.
        parked.entries.removeIf { (_, p) ->
            (p.uiId == transferId).also { if (it) p.partial.abort() }
        }
        modify(transferId) {
            // Only rows still connecting are changed here. Active transfers end through the socket
            // close below.
            if (it.status == TransferStatus.Connecting) it.copy(status = TransferStatus.Cancelled) else it
        }
        // Bila tawaran masih menunggu keputusan, coroutine tertahan di sana, bukan
        // di soket. Menutup soket tidak membebaskannya, dan pengirim tak sempat menerima penolakan.
        _pendingOffers.value.firstOrNull { it.transferId == transferId }?.let { it.reject(); return }
        sockets[transferId]?.let { runCatching { it.close() } }
    }

    /** Hapus transfer yang sudah selesai dari daftar tampil. */
    fun clearFinished() {
        _transfers.update { list -> list.filter { it.isActive } }
    }

    /** Kirim berkas ke perangkat hasil pemindaian. Transfernya dijalankan sebagai coroutine latar. */
    fun send(target: SendTarget, files: List<FileSource>): String = sendVia(target.name, target.expectedKey, files) {
        connect(target)
    }

    /** [send], dengan cara menyambung dipasang sendiri (mis. relay, lihat `RelayClient`). */
    fun sendVia(
        name: String,
        expectedKey: ByteArray?,
        files: List<FileSource>,
        connect: () -> Link,
    ): String {
        // Only name and expectedKey are used here. The empty host list and port 0 are
        // placeholders, because the connect lambda decides the route.
        val target = SendTarget(name, emptyList(), 0, expectedKey)
        val id = UUID.randomUUID().toString()
        put(
            TransferState(
                id = id,
                direction = Direction.Send,
                peerName = target.name,
                files = files.map { it.meta },
                status = TransferStatus.Connecting,
                transferred = 0,
                total = 0,
                keyVerified = target.expectedKey != null,
            )
        )
        scope.launch(Dispatchers.IO) {
            runSendVia(target, connect, id, files)
        }
        return id
    }

    private fun connect(target: SendTarget): Link {
        var lastError: Exception? = null
        // Coba tiap alamat LAN sampai ada yang terjawab. Bila semuanya gagal, lari ke relay.
        if (target.port > 0) {
            for (host in target.hosts) {
                val socket = Socket()
                try {
                    // Waktu tunggu LAN dipersingkat bila relay tersedia sebagai cadangan.
                    val lanTimeout = if (target.room != null) 1_500 else 4_000
                    socket.connect(InetSocketAddress(host, target.port), lanTimeout)
                    // Same margin as on the receiving side: the decision wait plus 60 s, or 180 s
                    // by default.
                    socket.soTimeout = (decisionTimeoutMs + 60_000).toInt()
                    socket.tcpNoDelay = true
                    return Link.of(socket)
                } catch (e: Exception) {
                    socket.close()
                    lastError = e
                }
            }
        }
        val relayUrl = target.relayUrl
        val room = target.room
        if (relayUrl != null && room != null) {
            // The relay route requires the receiver's key. A key that is not 32 bytes fails
            // check() with IllegalStateException.
            val expectedKey = target.expectedKey ?: throw IOException("Link tidak berisi kunci penerima")
            check(expectedKey.size == 32)
            val conn = RelayClient(relayUrl).guest(room)
            conn.readTimeoutMs = decisionTimeoutMs + 60_000
            return Link.of(conn)
        }
        throw IOException("Tidak bisa terhubung ke ${target.name}", lastError)
    }

    /**
     * Terima hubung masuk (soket atau relay); ditangani sebagai coroutine di scope titik ini.
     */
    fun acceptIncoming(link: Link) {
        scope.launch(Dispatchers.IO) { handleIncoming(link) }
    }

    internal fun handleIncoming(link: Link) {
        val id = UUID.randomUUID().toString()
        // Registering the link lets stop() and cancel() close it. This id is also the transfer id
        // shown to the user.
        sockets[id] = link.closeable
        try {
            link.closeable.use {
                // This short limit covers only the handshake. It is raised below so reads can
                // outlast the decision wait: 120_000 + 60_000 = 180_000 ms by default.
                link.setReadTimeout(30_000L)
                val channel = SecureChannel.respond(link.input, link.output, identity, hello)

                // Beri waktu bagi pengguna untuk memutuskan tawaran.
                link.setReadTimeout(decisionTimeoutMs + 60_000)

                // The peer sends its own name and platform. They are cut to 64 and 16 characters.
                val peerHello = FrameCodec.decodeHello(channel.remoteHello)
                // Batasi panjang nama dan platform yang dikirim peer.
                val outcome = receiveFiles(
                    channel,
                    peerHello.name.take(64),
                    peerHello.platform.take(16),
                    { offer -> awaitDecision(id, offer, link) },
                    sinkFactory,
                    progressUpdater(id),
                    resumeHooks(id, link.closeable),
                )
                finish(id, outcome)
            }
        } catch (e: Exception) {
            // Transfer yang sudah diparkir menunggu pengirim menyambung ulang:
            // tandai sebagai menunggu, jangan digagalkan.
            val isParked = parked.values.any { it.uiId == id }
            // The parked entry carries this connection's id when this connection parked it. The
            // row then waits for a reconnect instead of failing.
            if (isParked) {
                modify(id) {
                    it.copy(
                        status = TransferStatus.Connecting,
                        message = "Koneksi terputus, menunggu pengirim menyambung ulang\u2026",
                    )
                }
            } else {
                // Kegagalan hanya dicatat bila baris transfernya sudah ada.
                // Errors before awaitDecision, such as a failed handshake, have no row and are
                // dropped silently.
                if (_transfers.value.any { it.id == id }) fail(id, e)
            }
        } finally {
            sockets.remove(id)
        }
    }

    private fun awaitDecision(id: String, offer: IncomingOffer, link: Link): Boolean {
        val trusted = trustedDevice(offer.peerFingerprint)
        put(
            TransferState(
                id = id,
                direction = Direction.Receive,
                peerName = offer.peerName,
                files = offer.files,
                status = TransferStatus.WaitingForAccept,
                transferred = 0,
                total = 0,
                verificationCode = offer.verificationCode,
                keyVerified = trusted != null,
                peerPublicKey = offer.peerPublicKey,
                viaRelay = link.viaRelay,
                viaNearby = link.viaNearby,
            )
        )
        // Penyambungan ulang tidak meminta izin lagi; baris lama diganti baris baru.
        if (offer.resuming) {
            // The row of the interrupted transfer is dropped, so only the new id shows.
            resumedFrom.remove(id)?.let { old -> _transfers.update { list -> list.filter { it.id != old } } }
            modify(id) {
                it.copy(status = TransferStatus.Transferring, message = "Dilanjutkan setelah koneksi terputus")
            }
            return true
        }
        // Perangkat tepercaya dengan terima otomatis tidak dimintai izin.
        if (trusted?.autoAccept == true) return true
        val deferred = CompletableDeferred<Boolean>()
        val pending = PendingOffer(
            transferId = id,
            offer = offer,
            trusted = trusted != null,
            decision = deferred,
            onTrust = { trust(offer.peerPublicKey, offer.peerName) },
        )
        _pendingOffers.update { it + pending }
        // This blocks an IO thread for up to decisionTimeoutMs (120 s by default). A timeout gives
        // null, which counts as a refusal.
        val accepted = runBlocking {
            withTimeoutOrNull(decisionTimeoutMs) { deferred.await() }
        } ?: false
        // Comparing by identity removes exactly this offer, even if another offer is equal to it.
        _pendingOffers.update { list -> list.filterNot { it === pending } }
        return accepted
    }

    /**
     * Kait untuk memarkir transfer yang terputus di tengah jalan dan memakai
     * ulang bagian yang sudah masuk ketika pengirim menyambung ulang.
     */
    private fun resumeHooks(id: String, closeable: Closeable) = object : ResumeHooks {
        private lateinit var key: ResumeKey

        override fun begin(peerFingerprint: String, transferId: String, files: List<FileMeta>): PartialReceive? {
            key = ResumeKey(peerFingerprint, transferId)
            // Sambungan lama untuk transfer yang sama ditutup lebih dulu.
            activeReceives.put(key, id to closeable)?.let { (_, old) ->
                runCatching { old.close() }
                // Tunggu sebentar sampai sambungan lama sempat memarkir bagiannya.
                val giveUp = System.currentTimeMillis() + 5_000
                // Closing the old connection makes it park its partial data from its own thread.
                // Poll every 20 ms for up to 5 s until it does. If it never parks, begin returns
                // null and the transfer starts from zero.
                while (!parked.containsKey(key) && System.currentTimeMillis() < giveUp) {
                    Thread.sleep(20)
                }
            }
            // Removing the partial, not just reading it, means only one connection can take it
            // over.
            val p = parked.remove(key) ?: return null
            // Daftar berkas harus sama dengan yang diparkir.
            if (p.partial.files != files) {
                // A partial whose file list differs from the new offer is discarded, not reused,
                // so bytes can't land in the wrong files.
                p.partial.abort()
                return null
            }
            resumedFrom[id] = p.uiId
            return p.partial
        }

        override fun suspend(partial: PartialReceive) {
            // If begin was never called, no key was set and there is nothing to park.
            if (!::key.isInitialized) return
            // A receive the user cancelled is discarded, not parked, so fail() shows Cancelled.
            if (id in cancelled) partial.abort() else parked[key] = Parked(partial, id, System.currentTimeMillis())
            // Lepaskan kunci hanya bila masih dipegang sambungan ini.
            activeReceives.computeIfPresent(key) { _, held -> if (held.first == id) null else held }
        }

        override fun end() {
            if (!::key.isInitialized) return
            // Sengaja bersyarat: sambungan lama tidak boleh melepas kunci yang
            // sudah dipegang sambungan baru.
            activeReceives.computeIfPresent(key) { _, held -> if (held.first == id) null else held }
        }
    }

    /** Buang penyimpanan sementara transfer yang tidak disambung ulang dalam resumeTimeoutMs. */
    private fun expireParked(now: Long = System.currentTimeMillis()) {
        // Expiry runs every 30 s, so a parked transfer can last up to resumeTimeoutMs plus 30 s.
        parked.entries.removeIf { (_, p) ->
            val expired = now - p.parkedAt > resumeTimeoutMs
            if (expired) {
                p.partial.abort()
                modify(p.uiId) { it.copy(status = TransferStatus.Failed, message = "Pengirim tidak menyambung ulang") }
            }
            expired
        }
    }

    /** Membatasi pembaruan progres sekitar 10 kali per detik. */
    internal fun progressUpdater(id: String): ProgressListener {
        // The timestamp belongs to this one transfer's listener.
        var last = 0L
        return ProgressListener { done, total ->
            val now = System.nanoTime()
            // The first (done == 0) and last (done == total) updates always pass. Others need 100
            // ms (100_000_000 ns) since the last one.
            if (done == 0L || done == total || now - last >= 100_000_000L) {
                last = now
                modify(id) {
                    it.copy(status = TransferStatus.Transferring, transferred = done, total = total)
                }
            }
        }
    }

    internal fun finish(id: String, outcome: TransferOutcome) {
        modify(id) {
            when (outcome) {
                is TransferOutcome.Completed -> it.copy(
                    status = TransferStatus.Completed,
                    transferred = it.total,
                    locations = outcome.locations,
                )
                TransferOutcome.Rejected -> it.copy(status = TransferStatus.Rejected)
                is TransferOutcome.Failed -> it.copy(status = TransferStatus.Failed, message = outcome.message)
            }
        }
    }

    internal fun fail(id: String, e: Exception) {
        modify(id) {
            // A transfer cancelled by the user fails with an exception when its socket is closed.
            // It must show as Cancelled, not as an error.
            if (id in cancelled) {
                it.copy(status = TransferStatus.Cancelled)
            } else {
                it.copy(status = TransferStatus.Failed, message = e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun put(state: TransferState) {
        // New transfers go first, so the list runs newest to oldest.
        _transfers.update { listOf(state) + it }
    }

    internal fun modify(id: String, f: (TransferState) -> TransferState) {
        _transfers.update { list -> list.map { if (it.id == id) f(it) else it } }
    }

    internal fun announcement() = Announcement(
        name = deviceName,
        platform = platform,
        publicKey = Base64.getEncoder().encodeToString(identity.publicKey),
        port = port,
    )
}
