package id.zaldaro.core.relay

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.protocol.FrameCodec
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One relay-paired file conversation, presented as byte streams.
 *
 * Reads block on a queue, so they belong on a background thread, never on the
 * UI thread. The WebSocket listener thread only ever feeds the queue and never
 * blocks.
 */
class RelayConnection(
    private val webSocket: WebSocket,
    // When set, this connection belongs to the host side of a room and knows
    // how to answer an authentication challenge from the server.
    private val hostKey: KeyPair? = null,
) : Closeable {
    private val incoming = LinkedBlockingQueue<ByteArray>()
    internal val paired = CompletableFuture<Unit>()

    // Host-side only: completed once the server reports that the room is
    // waiting for a peer.
    internal val waiting = CompletableFuture<Unit>()

    @Volatile
    private var closedError: IOException? = null

    // How long a blocking read may wait before concluding the peer is gone,
    // so a stalled peer is timed out here instead of hanging the read forever.
    @Volatile
    var readTimeoutMs: Long = 180_000

    val input: InputStream = object : InputStream() {
        private var current = ByteArray(0)
        private var pos = 0

        private fun fill(): Boolean {
            while (pos >= current.size) {
                // A null return means nothing arrived within readTimeoutMs.
                val next = incoming.poll(readTimeoutMs, TimeUnit.MILLISECONDS)
                    ?: throw SocketTimeoutException("Tidak ada data dari perangkat lain")
                // Identity check against the shared sentinel, so an empty data frame is never
                // taken for end of stream. The sentinel is put back so every later read also sees
                // end of stream instead of waiting out the timeout.
                if (next === EOF) {
                    incoming.put(EOF)
                    return false
                }
                current = next
                pos = 0
            }
            return true
        }

        override fun read(): Int {
            if (!fill()) return -1
            return current[pos++].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            if (!fill()) return -1
            // Returns at most what is left of the current chunk, so a read may return fewer than
            // len bytes.
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }
    }

    val output: OutputStream = object : OutputStream() {
        private val buffer = ByteArrayOutputStream()

        // Single-byte writes only buffer. They are sent on the next flush or on an array write
        // that crosses the chunk size.
        override fun write(b: Int) {
            buffer.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            buffer.write(b, off, len)
            // Send in chunks of roughly 64 KiB.
            if (buffer.size() >= 64 * 1024) flush()
        }

        override fun flush() {
            if (buffer.size() == 0) return

            // OkHttp's send() only enqueues what you give it, so without bounding
            // the queue here a fast sender would read an entire large file off
            // disk into memory while the relay drains it at link speed.
            while (webSocket.queueSize() > QUEUE_HIGH_WATER) {
                // Checked inside the wait so a dropped connection ends the loop instead of
                // sleeping forever.
                closedError?.let { throw it }
                Thread.sleep(10)
            }
            closedError?.let { throw it }

            if (!webSocket.send(buffer.toByteArray().toByteString())) {
                throw RelayException("Koneksi relay terputus")
            }
            // Cleared only after a successful send. On failure the unsent bytes stay buffered.
            buffer.reset()
        }

        // Sends any remaining bytes but leaves the WebSocket open.
        override fun close() = flush()
    }

    internal fun onBinary(bytes: ByteString) {
        incoming.put(bytes.toByteArray())
    }

    internal fun onText(text: String) {
        // Text that is not a JSON object, and unknown message types, are ignored.
        val msg = runCatching { FrameCodec.json.parseToJsonElement(text).jsonObject }.getOrNull()
            ?: return
        when (msg["type"]?.jsonPrimitive?.content) {
            "paired" -> paired.complete(Unit)
            "error" -> fail(RelayException(errorText(msg["code"]?.jsonPrimitive?.content)))
            "waiting" -> waiting.complete(Unit)
            "challenge" -> {
                // A connection without a host key never answers a challenge.
                val key = hostKey ?: return
                runCatching {
                    answerChallenge(
                        key = key,
                        serverKey = msg.getValue("key").jsonPrimitive.content,
                        nonce = msg.getValue("nonce").jsonPrimitive.content,
                    )
                }.onSuccess { answer ->
                    webSocket.send(answer)
                }.onFailure { error ->
                    fail(RelayException("Tantangan server relay tidak valid", error))
                }
            }
        }
    }

    internal fun fail(error: IOException) {
        // An error already recorded is not replaced.
        if (closedError == null) closedError = error
        waiting.completeExceptionally(error)
        paired.completeExceptionally(error)
        // Wakes a reader blocked on the queue. It then sees end of stream (-1), not the recorded
        // error.
        incoming.put(EOF)
    }

    override fun close() {
        // 1000 is the WebSocket normal-closure code.
        webSocket.close(1000, null)
        fail(RelayException("Koneksi ditutup"))
    }

    companion object {
        private val EOF = ByteArray(0)

        // Upper bound on bytes waiting in OkHttp's send queue before flush()
        // pauses for the relay to drain it.
        private const val QUEUE_HIGH_WATER = 4L * 1024 * 1024

        /**
         * Maps a server error code to a message a person can act on.
         */
        fun errorText(code: String?): String = when (code) {
            "no_host" -> "Perangkat tujuan sedang tidak online. Pastikan Zaldaro terbuka di sana."
            "auth_required" -> "Versi aplikasi terlalu lama untuk server ini. Perbarui Zaldaro."
            "auth_failed", "room_claimed" ->
                "Server relay menolak: ruang ini sudah dipakai perangkat lain dengan kunci berbeda."
            "busy" -> "Server relay sedang penuh, coba lagi nanti."
            else -> "Permintaan ditolak server relay"
        }

        /** Proves the bearer holds the host key. The proof is an HMAC over the
         *  decoded nonce, keyed by the DH secret between the host key and the
         *  server key and bound to this relay namespace. */
        internal fun answerChallenge(
            key: KeyPair,
            serverKey: String,
            nonce: String,
        ): String {
            val b64url = java.util.Base64.getUrlDecoder()
            val shared = dh(key, b64url.decode(serverKey))
            val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply {
                init(javax.crypto.spec.SecretKeySpec(shared, "HmacSHA256"))
                // The label is fed before the nonce, so the MAC covers label bytes followed by
                // nonce bytes, and both sides must use the same order.
                update("zaldaro-relay-auth".toByteArray())
            }
            // HmacSHA256 yields 32 bytes, which encode to 43 unpadded base64url characters.
            val proof = mac.doFinal(b64url.decode(nonce))
            val enc = java.util.Base64.getUrlEncoder().withoutPadding()
            return buildJsonObject {
                put("type", "auth")
                put("key", enc.encodeToString(key.publicKey))
                put("proof", enc.encodeToString(proof))
            }.toString()
        }
    }
}
