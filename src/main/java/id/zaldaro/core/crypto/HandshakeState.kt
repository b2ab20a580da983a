/*
 * Runs the three-message Noise XX handshake on top of a SymmetricState. Every write or read mixes
 * keys and public keys into the running hash and chaining key. One step counter is shared by
 * writeMessage and readMessage, so the two sides must alternate: the initiator writes message 0,
 * reads message 1 and writes message 2, and the responder does the reverse. After message 2, split
 * hands out the send and receive CipherStates. remoteStatic and handshakeHash expose the peer's
 * authenticated key and the value both sides agree on.
 */
package id.zaldaro.core.crypto

/** Jabat tangan gagal atau kunci tidak cocok. Bukan IOException: tidak dicoba ulang. */
class NoiseException(message: String) : Exception(message)

/**
 * Pola Noise XX: -> e; <- e, ee, s, es; -> s, se. Pesan ditulis dan dibaca bergantian,
 * dimulai oleh [initiator].
 */
internal class HandshakeState(
    private val initiator: Boolean,
    private val keyPair: KeyPair,
    prologue: ByteArray,
) {
    /**
     * The protocol name seeds the hash and chaining key, so both sides must use the same string.
     */
    private val symmetric = SymmetricState("Noise_XX_25519_ChaChaPoly_SHA256")
    private var ephemeral: KeyPair? = null
    private var remoteEphemeral: ByteArray? = null
    /**
     * The step counts messages handled in either direction. Its values 0, 1 and 2 select the XX
     * message, and any further call throws.
     */
    private var step = 0

    var remoteStatic: ByteArray? = null
        private set

    /**
     * This is read after the handshake; it is identical on both sides only if every message was
     * processed in the same order.
     */
    val handshakeHash: ByteArray get() = symmetric.hash

    init {
        // Mixing the prologue before any message means a peer with a different prologue derives
        // different keys, and its first encrypted field fails to decrypt.
        symmetric.mixHash(prologue)
    }

    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        val out = mutableListOf<ByteArray>()
        // Step 1 is always written by the responder. It sends e, mixes ee, encrypts its static
        // key, then mixes es from its static key and the initiator's ephemeral. Step 2 is the
        // initiator's se.
        when (step++) {
            0 -> out += writeEphemeral()
            1 -> {
                out += writeEphemeral()
                symmetric.mixKey(dh(ephemeral!!, remoteEphemeral!!))
                out += symmetric.encryptAndHash(keyPair.publicKey)
                symmetric.mixKey(dh(keyPair, remoteEphemeral!!))
            }
            2 -> {
                out += symmetric.encryptAndHash(keyPair.publicKey)
                symmetric.mixKey(dh(keyPair, remoteEphemeral!!))
            }
            else -> throw NoiseException("Jabat tangan sudah selesai")
        }
        out += symmetric.encryptAndHash(payload)
        // Concatenates the fields in order: 32 bytes of ephemeral key in steps 0 and 1, 48 bytes
        // of encrypted static key in steps 1 and 2, then the payload.
        return out.reduce { a, b -> a + b }
    }

    /** Baca satu pesan jabat tangan; mengembalikan payload-nya. */
    fun readMessage(message: ByteArray): ByteArray {
        var pos = 0
        // Each take consumes bytes from the front. Asking for more than remain throws
        // NoiseException instead of IndexOutOfBounds.
        fun take(n: Int): ByteArray {
            if (message.size - pos < n) throw NoiseException("Pesan jabat tangan terlalu pendek")
            return message.copyOfRange(pos, pos + n).also { pos += n }
        }
        when (step++) {
            0 -> readEphemeral(take(32))
            1 -> {
                readEphemeral(take(32))
                symmetric.mixKey(dh(ephemeral!!, remoteEphemeral!!))
                // 48 bytes is the 32-byte static key plus the 16-byte Poly1305 tag, since a key is
                // already mixed in at this point.
                remoteStatic = symmetric.decryptAndHash(take(48))
                symmetric.mixKey(dh(ephemeral!!, remoteStatic!!))
            }
            2 -> {
                remoteStatic = symmetric.decryptAndHash(take(48))
                symmetric.mixKey(dh(ephemeral!!, remoteStatic!!))
            }
            else -> throw NoiseException("Jabat tangan sudah selesai")
        }
        // Whatever is left is the payload. It may be empty, and before any key exists it is read
        // back as plain bytes.
        return symmetric.decryptAndHash(take(message.size - pos))
    }

    /** (kirim, terima) untuk sisi ini. */
    fun split(): Pair<CipherState, CipherState> {
        val (first, second) = symmetric.split()
        // SymmetricState's first state encrypts initiator-to-responder traffic, so the responder
        // swaps the pair to get its own (send, receive) order.
        return if (initiator) first to second else second to first
    }

    private fun writeEphemeral(): ByteArray {
        val e = KeyPair.generate().also { ephemeral = it }
        symmetric.mixHash(e.publicKey)
        return e.publicKey
    }

    private fun readEphemeral(key: ByteArray) {
        remoteEphemeral = key
        symmetric.mixHash(key)
    }
}
