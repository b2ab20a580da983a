/*
 * Carries out both sides of a file transfer over a SecureChannel, using a fixed message order. The
 * sender sends an Offer and waits for a Decision. It then streams each file as data frames, closes
 * each with a FileEnd holding the file's SHA-256 hex, sends Done and waits for a Result. The
 * receiver checks the offer and may pick up a PartialReceive through ResumeHooks. It answers with
 * a Decision that may carry a ResumePoint, writes and hashes incoming data, and checks each
 * FileEnd before committing the sink. A frame that arrives out of order raises ProtocolException.
 */
package id.zaldaro.core.transfer

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.CHUNK_SIZE
import id.zaldaro.core.protocol.Control
import id.zaldaro.core.protocol.Frame
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.ProtocolException
import id.zaldaro.core.protocol.ResumePoint
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/** Batas jumlah file dalam satu penawaran. */
private const val MAX_FILES = 10_000

/**
 * digest() finishes and resets the digest; each byte becomes two lowercase hex digits, so SHA-256
 * yields 64 characters, and both sides compare these strings directly.
 */
private fun MessageDigest.hex(): String = digest().joinToString("") { "%02x".format(it) }

internal fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

private fun SecureChannel.sendControl(message: Control) = send(FrameCodec.encode(message))

/**
 * Used wherever only a control message is allowed, so a stray data frame ends the transfer.
 */
private fun SecureChannel.receiveControl(): Control = when (val frame = FrameCodec.decode(receive())) {
    is Frame.ControlFrame -> frame.control
    is Frame.Data -> throw ProtocolException("Data file diterima di luar urutan")
}

/**
 * Alur pengirim: [Control.Offer], tunggu keputusan, kirim file satu per satu, penanda akhir per
 * file, [Control.Done], lalu tunggu [Control.Result] dari penerima.
 */
fun sendFiles(
    channel: SecureChannel,
    files: List<FileSource>,
    progress: ProgressListener = ProgressListener { _, _ -> },
    transferId: String? = null,
): TransferOutcome {
    // Breaking this throws IllegalArgumentException rather than ProtocolException, before anything
    // is sent.
    require(files.isNotEmpty() && files.size <= MAX_FILES)
    channel.sendControl(Control.Offer(files = files.map { it.meta }, transferId = transferId))
    // A Cancel from the receiver ends the transfer as Failed; any other control message throws.
    val reply = when (val answer = channel.receiveControl()) {
        is Control.Decision -> answer
        is Control.Cancel -> return TransferOutcome.Failed(answer.reason)
        else -> throw ProtocolException("Balasan tidak terduga: $answer")
    }
    if (!reply.accepted) return TransferOutcome.Rejected
    // With no resume point the transfer starts at file 0, offset 0.
    val resumeIndex = reply.resumeFrom?.index ?: 0
    val resumeOffset = reply.resumeFrom?.offset ?: 0L
    // An index equal to files.size is only valid with offset 0, meaning every file was already
    // received. An offset equal to the file's size is allowed: the whole file is skipped, but its
    // FileEnd is still sent.
    if (resumeIndex !in 0..files.size || resumeOffset < 0 ||
        resumeIndex < files.size && resumeOffset > files[resumeIndex].meta.size ||
        resumeIndex == files.size && resumeOffset != 0L
    ) {
        throw ProtocolException("Posisi lanjutan dari penerima tidak valid")
    }

    val total = files.sumOf { it.meta.size }
    // Counts the bytes the receiver already holds; for sizes 100 and 50 with a resume at index 1,
    // offset 20, sent starts at 120 of 150.
    var sent = files.take(resumeIndex).sumOf { it.meta.size } + resumeOffset
    // One buffer is reused for every read; encodeData(buf, n) takes only its first n bytes.
    val buf = ByteArray(CHUNK_SIZE)
    progress.onProgress(sent, total)

    for (i in resumeIndex until files.size) {
        val source = files[i]
        val digest = sha256()
        // Untuk berkas yang dilanjutkan, lewati byte yang sudah dikirim — hash tetap dari nol
        // agar penanda akhir cocok dengan yang dihitung penerima.
        var skipped = if (i == resumeIndex) resumeOffset else 0L
        var read = 0L
        source.open().use { input ->
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                if (n == 0) continue
                // Stops a file that grew past its announced size before its extra bytes are sent.
                if (read + n > source.meta.size) {
                    throw ProtocolException("${source.meta.name} berubah saat dikirim")
                }
                // Every byte is hashed, skipped ones included, so the hash covers the whole file.
                digest.update(buf, 0, n)
                read += n

                // Say skipped is 20: a 16-byte read skips all 16 and sends nothing, and the next
                // 16-byte read skips 4 and sends 12.
                val toSkip = minOf(skipped, n.toLong()).toInt()
                skipped -= toSkip
                val remaining = n - toSkip
                if (remaining <= 0) continue
                if (toSkip == 0) {
                    channel.send(FrameCodec.encodeData(buf, n))
                } else {
                    // A copy is needed because encodeData reads from index 0.
                    val chunk = buf.copyOfRange(toSkip, n)
                    channel.send(FrameCodec.encodeData(chunk, chunk.size))
                }
                sent += remaining
                progress.onProgress(sent, total)
            }
        }
        // Catches a file that shrank below its announced size.
        if (read != source.meta.size) {
            throw ProtocolException("${source.meta.name} berubah saat dikirim")
        }
        channel.sendControl(Control.FileEnd(index = i, sha256 = digest.hex()))
    }

    channel.sendControl(Control.Done)

    // On success the sender reports no locations; only the receiver knows where files were stored.
    return when (val result = channel.receiveControl()) {
        is Control.Result ->
            if (result.ok) {
                TransferOutcome.Completed(locations = emptyList())
            } else {
                TransferOutcome.Failed(result.message ?: "Penerima melaporkan kegagalan")
            }
        is Control.Cancel -> TransferOutcome.Failed(result.reason)
        else -> throw ProtocolException("Balasan tidak terduga: $result")
    }
}

/**
 * Alur penerima: baca [Control.Offer], minta persetujuan lewat [decide], lalu terima setiap file
 * dan verifikasi SHA-256-nya. Satu file yang gagal verifikasi membatalkan seluruh transfer.
 */
fun receiveFiles(
    channel: SecureChannel,
    peerName: String,
    peerPlatform: String,
    decide: (IncomingOffer) -> Boolean,
    sinkFactory: FileSinkFactory,
    progress: ProgressListener = ProgressListener { _, _ -> },
    resume: ResumeHooks? = null,
): TransferOutcome {
    // The first message must be the Offer; anything else ends the transfer before a decision is
    // made.
    val offer = channel.receiveControl() as? Control.Offer
        ?: throw ProtocolException("Pesan pertama harus berupa penawaran file")
    if (offer.files.isEmpty() || offer.files.size > MAX_FILES) {
        throw ProtocolException("Penawaran file tidak valid")
    }
    // Ukuran file tidak boleh negatif.
    if (offer.files.any { it.size < 0 }) throw ProtocolException("Penawaran file tidak valid")

    // Lanjutkan bila ada jejak transfer_id yang cocok; kalau tidak tersedia (nol, panjang tak
    // wajar, atau resume ditolak) terima dari nol.
    val hooks = if (resume != null && offer.transferId != null && offer.transferId.length in 8..64) {
        resume
    } else {
        null
    }
    // The non-null assertion holds because hooks is set only when transferId is present.
    val partial = hooks?.begin(channel.remoteFingerprint, offer.transferId!!, offer.files)

    val incoming = IncomingOffer(
        peerName = peerName,
        peerPlatform = peerPlatform,
        peerFingerprint = channel.remoteFingerprint,
        verificationCode = channel.verificationCode,
        files = offer.files,
        peerPublicKey = channel.remoteStatic,
        resuming = partial != null,
    )
    val accepted = decide(incoming)
    // State exists even on rejection, so that abort can clean it up.
    val state = partial ?: PartialReceive(offer.files)
    try {
        channel.sendControl(
            Control.Decision(
                accepted,
                partial?.let { ResumePoint(index = it.index, offset = it.written) },
            ),
        )
    } catch (e: Exception) {
        // Gagal mengirim keputusan: transfer belum sempat berjalan, jejaknya tetap dijaga.
        if (partial != null) hooks?.suspend(partial)
        throw e
    }

    if (!accepted) {
        state.abort()
        hooks?.end()
        return TransferOutcome.Rejected
    }

    val total = incoming.totalSize
    // Starts from bytes already written so progress continues where it stopped.
    var received = state.transferred
    progress.onProgress(received, total)

    try {
        while (state.index < offer.files.size) {
            val meta = offer.files[state.index]
            // Berkas yang dilanjutkan memakai sink dari percobaan sebelumnya.
            val sink = state.sink ?: sinkFactory.create(meta).also { state.sink = it; state.digest = sha256(); state.written = 0 }
            while (state.written < meta.size) {
                val frame = FrameCodec.decode(channel.receive())
                when (frame) {
                    is Frame.Data -> {
                        val data = frame.bytes
                        // A frame larger than the remaining bytes is rejected; a zero-size file
                        // skips this loop and goes straight to its FileEnd.
                        if (data.size > meta.size - state.written) {
                            throw ProtocolException("Data melebihi ukuran file")
                        }
                        sink.output.write(data)
                        state.digest.update(data)
                        state.written += data.size
                        received += data.size
                        progress.onProgress(received, total)
                    }
                    is Frame.ControlFrame -> when (val ctrl = frame.control) {
                        is Control.Cancel -> throw ProtocolException("Dibatalkan pengirim: ${ctrl.reason}")
                        else -> throw ProtocolException("Pesan tidak terduga di tengah file: $ctrl")
                    }
                }
            }
            val end = channel.receiveControl() as? Control.FileEnd
                ?: throw ProtocolException("Penanda akhir file tidak ditemukan")
            // Both the file index and the hash must match, or the file counts as corrupt.
            if (end.index != state.index || end.sha256 != state.digest.hex()) {
                throw ProtocolException("Hash ${meta.name} tidak cocok, file rusak")
            }
            // The output is closed before commit, then per-file state is reset for the next file.
            sink.output.close()
            state.locations += sink.commit()
            state.sink = null
            state.index += 1
            state.written = 0
            state.digest = sha256()
        }

        // Done must follow the last FileEnd before success is reported.
        if (channel.receiveControl() != Control.Done) {
            throw ProtocolException("Penanda selesai tidak ditemukan")
        }
        channel.sendControl(Control.Result(ok = true))
        hooks?.end()
        return TransferOutcome.Completed(state.locations)
    } catch (e: IOException) {
        // Putus di tengah: pertahankan berkas parsial, hash berjalan, dan posisi agar transfer
        // lanjutan mencocokkan seluruh berkas.
        if (hooks != null) {
            // Flushes so that the suspended partial holds everything already counted in written; a
            // flush failure is ignored so that suspend still runs.
            runCatching { state.sink?.output?.flush() }
            hooks.suspend(state)
        } else {
            state.abort()
        }
        throw e
    } catch (e: Throwable) {
        state.abort()
        // Sent inside runCatching so a failed notice cannot hide the original error.
        runCatching { channel.sendControl(Control.Result(ok = false, message = e.message)) }
        hooks?.end()
        throw e
    }
}
