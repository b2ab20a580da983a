/*
 * Immutable record holding one peer's name, platform, public key, fingerprint, host, port and
 * last-seen value.
 */
package id.zaldaro.core.discovery

data class Peer(
    val name: String,
    val platform: String,
    val publicKey: ByteArray,
    val fingerprint: String,
    val host: String,
    val port: Int,
    val lastSeen: Long,
)
