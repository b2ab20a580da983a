/*
 * Handles one direction of Noise transport encryption. initializeKey installs a ChaCha20 key and
 * resets the message counter. Each encrypt or decrypt call then builds a fresh ChaCha20-Poly1305
 * cipher whose nonce comes from that counter, and the call advances the counter. Until a key is
 * installed, both calls return their input unchanged, which lets early handshake messages go
 * through the same path.
 */
package id.zaldaro.core.crypto

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Kunci ChaChaPoly dan penghitung nonce Noise. Sebelum ada kunci, data lewat apa adanya. */
internal class CipherState {
    private var key: SecretKeySpec? = null
    private var nonce = 0L

    fun initializeKey(k: ByteArray) {
        key = SecretKeySpec(k, "ChaCha20")
        nonce = 0
    }

    fun encryptWithAd(ad: ByteArray, plaintext: ByteArray): ByteArray =
        if (key == null) plaintext else cipher(Cipher.ENCRYPT_MODE, ad).doFinal(plaintext)

    fun decryptWithAd(ad: ByteArray, ciphertext: ByteArray): ByteArray {
        if (key == null) return ciphertext
        return try {
            cipher(Cipher.DECRYPT_MODE, ad).doFinal(ciphertext)
        } catch (e: GeneralSecurityException) {
            // Any authentication or cipher failure becomes a NoiseException, so callers treat it
            // as a key failure and not as an I/O error that could be retried.
            throw NoiseException("Pesan terenkripsi tidak sah")
        }
    }

    /**
     * The counter advances on every call, including failed decryptions, so both sides must handle
     * messages in the same order. A counter of 1 gives the 12 bytes 00 00 00 00 01 00 00 00 00 00
     * 00 00.
     */
    private fun cipher(mode: Int, ad: ByteArray): Cipher {
        // Nonce: four zero bytes, then the 64-bit counter in little-endian order.
        val iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putLong(nonce++).array()
        return Cipher.getInstance("ChaCha20-Poly1305").apply {
            init(mode, key, IvParameterSpec(iv))
            updateAAD(ad)
        }
    }
}
