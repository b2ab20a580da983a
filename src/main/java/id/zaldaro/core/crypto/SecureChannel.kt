package id.zaldaro.core.crypto

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Mixed into the handshake hash; both devices must use identical bytes or the handshake fails.
 */
internal val PROLOGUE = "zaldaro/1".toByteArray()

/** Ukuran payload polos maksimum per pesan terenkripsi. */
const val MAX_CHANNEL_PAYLOAD = 65519

/**
 * Koneksi terenkripsi 1-lawan-1 di atas sepasang stream.
 *
 *  - [initiate]: pengirim (bisa mencocokkan kunci publik penerima dari QR).
 *  - [respond]: penerima (menerima pesan pertama, membalas dengan hello-nya,
 *    lalu menerima hello pengirim).
 *
 * Hello = satu pesan aplikasi yang ikut terkirim di dalam handshake Noise.
 *
 * [verificationCode] diturunkan dari hash jabat tangan, sehingga kedua
 * perangkat dapat membandingkannya secara visual.
 *
 * Pengiriman dan penerimaan dijaga kunci terpisah, jadi satu penulis dan satu
 * pembaca dapat berjalan paralel.
 */
class SecureChannel private constructor(
    private val input: DataInputStream,
    private val output: DataOutputStream,
    private val sendCipher: CipherState,
    private val receiveCipher: CipherState,
    /** Kunci publik statis lawan bicara. */
    val remoteStatic: ByteArray,
    /** Hello aplikasi lawan bicara (sudah didekripsi). */
    val remoteHello: ByteArray,
    handshakeHash: ByteArray,
    private val closeable: Closeable?,
) : Closeable {

    val remoteFingerprint: String = fingerprintOf(remoteStatic)
    val verificationCode: String = verificationCodeOf(handshakeHash)

    private val sendLock = Any()
    private val receiveLock = Any()

    /** Kirim satu pesan aplikasi (terenkripsi + diotentikasi). */
    fun send(plaintext: ByteArray) {
        // Frames carry a 16-bit length, so the ciphertext (this plaintext plus the 16-byte AEAD
        // tag) must not exceed 65535 bytes.
        require(plaintext.size <= MAX_CHANNEL_PAYLOAD) { "Pesan terlalu besar" }
        // Encrypting and writing under one lock keeps nonce order equal to frame order on the
        // wire; interleaved senders would make the peer's decryption fail.
        synchronized(sendLock) { writeFrame(output, sendCipher.encryptWithAd(EMPTY, plaintext)) }
    }

    /** Blok sampai satu pesan aplikasi datang. */
    fun receive(): ByteArray = synchronized(receiveLock) {
        // Reads and decrypts under one lock so frames are decrypted in arrival order, matching the
        // peer's nonce sequence.
        receiveCipher.decryptWithAd(EMPTY, readFrame(input))
    }

    override fun close() {
        // Flush failures are ignored so the underlying transport is still closed.
        runCatching { output.flush() }
        closeable?.close()
    }

    companion object {
        /**
         * Bangun koneksi sebagai pengirim. Jika [expectedRemoteKey] diatur
         * (kunci publik statis dari QR), koneksi ditutup dan
         * operasi gagal jika tidak cocok -- koneksi penyadapan (man-in-the-middle) /
         * salah sambung.
         */
        fun initiate(
            input: InputStream,
            output: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            expectedRemoteKey: ByteArray? = null,
            closeable: Closeable? = null,
        ): SecureChannel {
            val din = DataInputStream(input.buffered())
            val dout = DataOutputStream(output.buffered())
            val hs = HandshakeState(true, identity.keyPair, PROLOGUE)

            writeFrame(dout, hs.writeMessage())
            val remoteHello = hs.readMessage(readFrame(din))
            // The responder's static key must be known after its reply; if not, this throws before
            // any hello is sent.
            val remoteStatic = hs.remoteStatic!!

            // Checked before our own hello goes out, so it is never sent to an unexpected device;
            // the comparison runs in constant time.
            if (expectedRemoteKey != null && !constantTimeEquals(expectedRemoteKey, remoteStatic)) {
                closeable?.close()
                throw NoiseException("Kunci perangkat tujuan tidak cocok dengan QR, kemungkinan disadap")
            }

            writeFrame(dout, hs.writeMessage(hello))
            val (send, receive) = hs.split()
            return SecureChannel(din, dout, send, receive, remoteStatic, remoteHello, hs.handshakeHash, closeable)
        }

        /** Balas kepada pengirim dengan hello, lalu terima hello pengirim. */
        fun respond(
            input: InputStream,
            output: OutputStream,
            identity: DeviceIdentity,
            hello: ByteArray,
            closeable: Closeable? = null,
        ): SecureChannel {
            val din = DataInputStream(input.buffered())
            val dout = DataOutputStream(output.buffered())
            val hs = HandshakeState(false, identity.keyPair, PROLOGUE)

            // Only the initiator's first message is read here; its payload is not used.
            hs.readMessage(readFrame(din)) // payload pesan pertama diabaikan
            writeFrame(dout, hs.writeMessage(hello))
            val remoteHello = hs.readMessage(readFrame(din))
            val (send, receive) = hs.split()
            // The initiator's static key is available only after the third message.
            val remoteStatic = hs.remoteStatic!!
            return SecureChannel(din, dout, send, receive, remoteStatic, remoteHello, hs.handshakeHash, closeable)
        }

        private val EMPTY = ByteArray(0)

        private fun writeFrame(out: DataOutputStream, frame: ByteArray) {
            // writeShort keeps only the low 16 bits, so every frame must be at most 65535 bytes.
            out.writeShort(frame.size)
            out.write(frame)
            out.flush()
        }

        private fun readFrame(input: DataInputStream): ByteArray {
            val len = try {
                input.readUnsignedShort()
            } catch (e: EOFException) {
                // End of stream before a length means the peer closed between frames; an end of
                // stream inside a frame propagates unchanged.
                throw EOFException("Koneksi ditutup oleh perangkat lain")
            }
            return ByteArray(len).also { input.readFully(it) }
        }
    }
}
