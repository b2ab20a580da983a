/*
 * Describes a send destination: name, candidate hosts, port, and optional expected key, relay URL
 * and room.
 */
package id.zaldaro.core

import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.discovery.Peer

data class SendTarget(
    val name: String,
    /** Alamat-alamat calon perangkat tujuan. */
    val hosts: List<String>,
    val port: Int,
    val expectedKey: ByteArray? = null,
    val relayUrl: String? = null,
    val room: String? = null,
) {
    companion object {
        /**
         * A discovered peer gives one host and no key, relay or room; pairing info fills every
         * field.
         */
        fun from(peer: Peer) = SendTarget(peer.name, listOf(peer.host), peer.port)
        fun from(info: PairingInfo) =
            SendTarget(info.name, info.addresses, info.port, info.publicKey, info.relayUrl, info.room)
    }
}
