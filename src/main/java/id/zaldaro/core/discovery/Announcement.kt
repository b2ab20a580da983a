package id.zaldaro.core.discovery

import kotlinx.serialization.Serializable

/** Pengumuman LAN sebuah titik; [publicKey] dalam Base64. */
@Serializable
data class Announcement(
    val name: String,
    val platform: String,
    val publicKey: String,
    val port: Int,
)
