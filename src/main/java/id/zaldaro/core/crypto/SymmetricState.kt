package id.zaldaro.core.crypto

import kotlin.text.Charsets

internal class SymmetricState(protocolName: String) {

    val cipher = CipherState()
    var chainingKey: ByteArray
    var hash: ByteArray

    init {
        val name = protocolName.toByteArray(Charsets.US_ASCII)
        // Names up to 32 bytes are zero-padded to 32; longer names are hashed to 32.
        hash = if (name.size <= 32) name.copyOf(32) else sha256(name)
        // Copied so the two fields never share one array.
        chainingKey = hash.copyOf()
    }

    /** Masukkan [ikm] ke kunci chaining, lalu atur kunci enkripsi. */
    fun mixKey(ikm: ByteArray) {
        val (ck, tempKey) = hkdf2(chainingKey, ikm)
        chainingKey = ck
        cipher.initializeKey(tempKey)
    }

    /** Gabungkan [data] ke dalam hash transkrip. */
    fun mixHash(data: ByteArray) {
        hash = sha256(hash, data)
    }

    /** Enkripsi [plaintext] terhadap hash, gabung hasilnya ke hash. */
    fun encryptAndHash(plaintext: ByteArray): ByteArray =
        cipher.encryptWithAd(hash, plaintext).also { mixHash(it) }

    /** Kebalikannya.  */
    fun decryptAndHash(ciphertext: ByteArray): ByteArray =
        cipher.decryptWithAd(hash, ciphertext).also { mixHash(ciphertext) }

    /** Turunkan dua CipherState dari kunci chaining lewat HKDF. */
    fun split(): Pair<CipherState, CipherState> {
        // An empty input derives two independent keys, one for each direction.
        val (k1, k2) = hkdf2(chainingKey, ByteArray(0))
        return CipherState().apply { initializeKey(k1) } to
            CipherState().apply { initializeKey(k2) }
    }
}
