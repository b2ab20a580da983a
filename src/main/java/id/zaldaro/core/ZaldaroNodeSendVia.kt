/*
 * Runs one outgoing transfer for the row id: connect, open a secure channel, send the files, then
 * record the outcome. An IOException after progress triggers a reconnect after the next
 * RETRY_DELAYS_MS pause, keeping the same transfer id and remote key. Any other failure, a cancel,
 * or an exhausted retry budget marks the row through fail. While connected, the link is registered
 * in sockets under id so cancel can close it.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.transfer.FileSource
import id.zaldaro.core.transfer.ProgressListener
import id.zaldaro.core.transfer.sendFiles
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun ZaldaroNode.runSendVia(
    target: SendTarget,
    connect: () -> Link,
    id: String,
    files: List<FileSource>,
) {
    // Generated once, outside the loop, so every reconnect offers the same transfer id.
    val transferId = UUID.randomUUID().toString()
    var pinned: ByteArray? = target.expectedKey
    // Set by the first progress callback; a retry is allowed only once data has flowed.
    var progressed = false
    var attempt = 0
    while (true) {
        try {
            val link = connect()
            sockets[id] = link.closeable
            link.closeable.use { _ ->
                val secure =
                    SecureChannel.initiate(link.input, link.output, identity, hello, pinned)
                // After the first handshake the remote key is pinned, so a reconnect must reach
                // the same device.
                if (pinned == null) pinned = secure.remoteStatic
                val remoteHello = FrameCodec.decodeHello(secure.remoteHello)
                modify(id) {
                    it.copy(
                        peerName = remoteHello.name,
                        status = TransferStatus.WaitingForAccept,
                        verificationCode = secure.verificationCode,
                        peerPublicKey = secure.remoteStatic,
                        viaRelay = link.viaRelay,
                        viaNearby = link.viaNearby,
                        message = null,
                    )
                }
                val updater = progressUpdater(id)
                val reportProgress = ProgressListener { done, total ->
                    progressed = true
                    updater.onProgress(done, total)
                }
                val outcome = sendFiles(secure, files, reportProgress, transferId)
                finish(id, outcome)
            }
            return
        } catch (e: IOException) {
            // Koneksi terputus: coba lagi dengan transfer-id yang sama hanya bila transfer
            // sudah sempat berjalan, belum dibatalkan, dan jatah percobaan belum habis.
            val retryable =
                id !in cancelled &&
                    progressed &&
                    attempt < RETRY_DELAYS_MS.size
            if (!retryable) {
                fail(id, e)
                return
            }
            // attempt indexes the delay and is then incremented; with five delays the message runs
            // 1/5 through 5/5.
            val wait = RETRY_DELAYS_MS[attempt++]
            modify(id) {
                it.copy(
                    status = TransferStatus.Connecting,
                    message =
                        "Koneksi terputus, menyambung ulang (${attempt}/${RETRY_DELAYS_MS.size})…",
                )
            }
            delay(wait)
            // A cancel during the pause has no socket to close, so it is checked here.
            if (id in cancelled) {
                fail(id, e)
                return
            }
        } catch (e: Exception) {
            fail(id, e)
            return
        } finally {
            sockets.remove(id)
        }
    }
}
