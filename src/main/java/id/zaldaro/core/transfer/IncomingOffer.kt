package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

/** A pending incoming transfer presented for accept/reject. */
data class IncomingOffer(
    val peerName: String,
    val peerPlatform: String,
    val peerFingerprint: String,
    val verificationCode: String,
    val files: List<FileMeta>,
    /** The sender's public key. */
    val peerPublicKey: ByteArray = ByteArray(0),
    /** True when this transfer continues an earlier partial receive. */
    val resuming: Boolean = false,
) {
    /**
     * Sum of all file sizes: files of 100 and 250 bytes give 350, and an empty list gives 0.
     */
    val totalSize: Long
        get() = files.sumOf { it.size }
}
