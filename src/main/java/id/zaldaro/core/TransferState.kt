package id.zaldaro.core

import id.zaldaro.core.protocol.FileMeta

/**
 * total defaults to the sum of file sizes, so two files of 100 and 50 bytes give 150.
 */
data class TransferState(
    val id: String,
    val direction: Direction,
    val peerName: String,
    val files: List<FileMeta>,
    val status: TransferStatus,
    val transferred: Long = 0L,
    val total: Long = files.sumOf { it.size },
    // Kode SAS untuk konfirmasi pairing visual ("kode ini harus sama").
    val verificationCode: String? = null,
    // True = kunci publik peer sudah diverifikasi.
    val keyVerified: Boolean = false,
    val peerPublicKey: ByteArray? = null,
    // True = file lewat relay.
    val viaRelay: Boolean = false,
    // True = lewat Nearby.
    val viaNearby: Boolean = false,
    val message: String? = null,
    // URI tujuan per indeks file.
    val locations: List<String> = emptyList(),
) {
    // Completed, Rejected, Failed and Cancelled count as inactive.
    val isActive: Boolean
        get() = status == TransferStatus.Connecting ||
            status == TransferStatus.WaitingForAccept ||
            status == TransferStatus.Transferring
}
