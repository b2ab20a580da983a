// Example: the app's part, in one program. Node B saves into the folder named first; node A sends it the files
// named after it through B's pairing link; B accepts and trusts A. Run as the README shows.
package id.zaldaro.example

import id.zaldaro.core.FileTrustStore
import id.zaldaro.core.SendTarget
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.sanitizeFileName
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Runs both nodes inside runBlocking, so main returns only after the exchange and the cleanup in
 * finally have finished.
 */
fun main(args: Array<String>) = runBlocking {
    // The first argument is the destination folder, and at least one file must follow it. With
    // fewer arguments this throws IllegalArgumentException carrying the usage text.
    require(args.size >= 2) { "Pakai: <folder tujuan> <berkas>..." }
    val folder = File(args[0]).apply { mkdirs() }
    // One factory serves both nodes. Each offered file gets an output stream opened at once in the
    // folder, under its sanitized name.
    val sinks = object : FileSinkFactory {
        override fun create(meta: FileMeta): FileSink {
            val file = File(folder, sanitizeFileName(meta.name))
            val out = file.outputStream()
            return object : FileSink {
                override val output = out
                override fun commit() = file.path
                // Deleting the file discards whatever was already written into it.
                override fun abort() {
                    file.delete()
                }
            }
        }
    }
    val files = args.drop(1).map { File(it) }.map { f ->
        object : FileSource {
            // The length is read once, when the list is built, so a file that changes later is
            // still offered with its old size.
            override val meta = FileMeta(f.name, f.length())
            override fun open() = f.inputStream()
        }
    }
    // SupervisorJob keeps one failing child coroutine from cancelling the others that both nodes
    // run in this scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Only B keeps its trusted devices on disk, in trusted.json inside the destination folder; A
    // uses the constructor's default store.
    val b = ZaldaroNode(DeviceIdentity.generate(), "Penerima", "example", sinks, scope, trustStore = FileTrustStore(File(folder, "trusted.json")))
    val a = ZaldaroNode(DeviceIdentity.generate(), "Pengirim", "example", sinks, scope)
    b.start()
    a.start()
    try {
        // The whole exchange must finish within 60 seconds. On timeout the finally block still
        // stops both nodes.
        withTimeout(60_000) {
            val link = b.pairingInfo().encode()
            println("Link B: $link")
            // The link is decoded back before sending, so A reaches B just as a pasted link would;
            // the !! fails on a link that decodes to null.
            val id = a.send(SendTarget.from(PairingInfo.decode(link)!!), files)
            // Suspends until B's offer list becomes non-empty, then takes its first offer.
            val offer = b.pendingOffers.first { it.isNotEmpty() }.first()
            println("Kode verifikasi: ${offer.offer.verificationCode}")
            offer.accept(trustDevice = true)
            // A's list may hold other rows, so this waits until the row with the send's id stops
            // being active, then picks that row.
            val sent = a.transfers.first { rows -> rows.any { it.id == id && !it.isActive } }.first { it.id == id }
            val got = b.transfers.first { rows -> rows.any { !it.isActive } }.first()
            println("A: ${sent.status} ${sent.message.orEmpty()}")
            println("B: ${got.status} ${got.message.orEmpty()}")
            got.locations.forEach { println("Disimpan: $it") }
            println("Tepercaya di B: ${b.trusted.value.map { it.name }}")
        }
    } finally {
        // Both nodes stop before the shared scope is cancelled, so their own shutdown still runs
        // inside a live scope.
        a.stop()
        b.stop()
        scope.cancel()
    }
}
