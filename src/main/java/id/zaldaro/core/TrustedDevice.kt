/*
 * Serializable record of a trusted peer's public key, kept as base64 with its fingerprint, cleaned
 * name and time added.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import kotlinx.serialization.Serializable
import java.util.Base64

@Serializable
data class TrustedDevice(
    val fingerprint: String,
    val publicKey: String, // base64
    val name: String,
    val autoAccept: Boolean = false,
    val addedAt: Long,
) {
    /**
     * Decodes the base64 key again on each access.
     */
    val publicKeyBytes: ByteArray get() = Base64.getDecoder().decode(publicKey)

    companion object {
        // The fingerprint comes from the raw key bytes, auto-accept starts off, and addedAt is the
        // current epoch milliseconds.
        fun of(publicKey: ByteArray, name: String): TrustedDevice =
            TrustedDevice(
                fingerprint = fingerprintOf(publicKey),
                publicKey = Base64.getEncoder().encodeToString(publicKey),
                name = cleanDeviceName(name),
                autoAccept = false,
                addedAt = System.currentTimeMillis(),
            )
    }
}
