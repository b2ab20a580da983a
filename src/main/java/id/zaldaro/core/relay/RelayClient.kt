package id.zaldaro.core.relay

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.sha256

import java.io.IOException
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Klien relay berbasis WebSocket (OkHttp).
 */
class RelayClient(
    /** URL dasar HTTP(S) relay, mis. https://relay.example */
    val baseUrl: String,
    private val http: OkHttpClient = defaultClient,
) {
    /**
     * Trailing slashes are dropped so the path ends in exactly one /ws.
     */
    private val wsUrl: String = baseUrl.trimEnd('/')
        .replaceFirst(Regex("^https://"), "wss://")
        .replaceFirst(Regex("^http://"), "ws://") + "/ws"

    /**
     * Pengirim: membuka ruang untuk [key], memanggil [onOpen] dengan koneksi,
     * lalu [onWaiting] begitu relay menandai menunggu tamu. Kembali setelah
     * tamu bergabung.
     */
    fun host(
        room: String,
        key: KeyPair,
        onOpen: (RelayConnection) -> Unit = {},
        onWaiting: () -> Unit = {},
    ): RelayConnection {
        // Room didapat dari kunci, bukan dipilih; tolak jika tidak cocok.
        require(roomFor(key.publicKey) == room) { "Ruang tidak cocok dengan kunci" }
        val conn = open(room, "host", key)
        onOpen(conn)
        // Waiting must resolve before onWaiting runs, and paired before returning. A failure in
        // either closes the connection.
        awaitFuture(conn.waiting, conn)
        onWaiting()
        awaitFuture(conn.paired, conn) // tamu sudah bergabung
        return conn
    }

    /** Tamu: bergabung ke ruang yang sudah ada. */
    fun guest(room: String): RelayConnection {
        val conn = open(room, "guest")
        awaitFuture(conn.paired, conn)
        return conn
    }

    /** Buka WebSocket & teruskan callback teks/biner/penutupan ke koneksi yang dikembalikan. */
    private fun open(
        room: String,
        role: String,
        hostKey: KeyPair? = null,
    ): RelayConnection {
        // Only the host, which passes a key, adds v=2 to the query, and guests connect without it.
        val version = if (hostKey != null) "&v=2" else ""
        val request = Request.Builder().url("$wsUrl?room=$room&role=$role$version").build()
        // Callback menunggu sampai koneksi selesai dibuat.
        val ready = CompletableFuture<RelayConnection>()
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Blocks the listener until open() completes ready, since frames can arrive before
                // RelayConnection exists, and that object needs ws.
                ready.get().onText(text)
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                ready.get().onBinary(bytes)
            }
            // Balas penutupan lalu tandai koneksi gagal.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answer the peer's close with normal code 1000 so the socket finishes shutting
                // down.
                webSocket.close(1000, null)
                ready.get().fail(RelayException("Koneksi relay ditutup"))
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ready.get().fail(RelayException("Koneksi relay ditutup"))
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ready.get().fail(RelayException("Tidak bisa terhubung ke server relay", t))
            }
        })
        val conn = RelayConnection(ws, hostKey)
        // Completing here releases any callbacks already waiting in ready.get().
        ready.complete(conn)
        return conn
    }

    private fun awaitFuture(f: CompletableFuture<Unit>, conn: RelayConnection) {
        try {
            f.get()
        } catch (e: ExecutionException) {
            conn.close()
            // An IOException cause is rethrown unchanged and any other cause is wrapped. The
            // connection is closed first either way.
            throw (e.cause as? IOException) ?: RelayException("Relay gagal", e.cause)
        } catch (e: InterruptedException) {
            // Close before rethrowing so an interrupted wait leaves no socket open.
            conn.close(); throw e
        }
    }

    companion object {
        /**
         * Client OkHttp bersama dengan ping WebSocket tiap 25 detik.
         * readTimeout nol = tdk membatasi waktu baca; ping/pong yg mendeteksi mati.
         */
        val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .pingInterval(25, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * Id ruang untuk kunci publik: Base64 URL tanpa padding dari 16 byte
         * pertama SHA-256 atas "zaldaro-room" dan kunci publik.
         */
        fun roomFor(publicKey: ByteArray): String {
            val digest = sha256("zaldaro-room".toByteArray(Charsets.UTF_8), publicKey)
            // Keeping 16 of the 32 digest bytes gives a 22-character id, because 128 bits at 6
            // bits per character rounds up to 22.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.copyOf(16))
        }
    }
}
