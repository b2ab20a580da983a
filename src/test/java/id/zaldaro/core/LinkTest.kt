/*
 * Sends over links the test builds itself from loopback sockets instead of the node's own
 * connections. One test checks a plain send and the cleanup of the sender's name. Two tests cut
 * the link partway, through an output stream that closes its socket after a byte budget: one
 * checks that a reconnect resumes the file, the other that an unresumed partial fails when the
 * receiver stops.
 */
package id.zaldaro.core

import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LinkTest : TestApp() {
    /**
     * Port 0 lets the system pick a free port; each test gets its own server.
     */
    private val server = ServerSocket(0)

    @AfterEach
    fun close() = server.close()

    /** The app's own transport: a loopback socket pair whose far end [b] takes; it drops after [breakAfter] bytes. */
    private fun connect(b: ZaldaroNode, breakAfter: Long = Long.MAX_VALUE): Link {
        val s = Socket("127.0.0.1", server.localPort)
        // The connect already queued on the listening socket, so accept returns its far end
        // without another thread.
        val far = server.accept()
        b.acceptIncoming(Link(far.getInputStream(), far.getOutputStream(), far))
        // Each write subtracts its length first. With a budget of 200_000, writes pass until the
        // running total goes past 200_000; that write closes the socket and throws.
        var left = breakAfter
        val out = object : FilterOutputStream(s.getOutputStream()) {
            override fun write(bytes: ByteArray, off: Int, len: Int) {
                left -= len
                if (left < 0) {
                    s.close()
                    throw IOException("putus")
                }
                out.write(bytes, off, len)
            }
        }
        return Link(s.getInputStream(), out, s)
    }

    @Test
    fun `sendVia over the app's own link, with a name changed at run time`() {
        val a = node("A")
        val b = node("B")
        // The padding and the control character are expected to be stripped, leaving "Ponsel Budi"
        // on B's row.
        a.deviceName = "  Ponsel\u0007 Budi\n "
        // The lambda is called for each connection attempt, so it builds a fresh link every time.
        val id = a.sendVia("B", null, listOf(source("c", bytes(10)))) { connect(b) }
        b.pending().accept()
        assertEquals(TransferStatus.Completed, a.finished(id).status)
        assertEquals("Ponsel Budi", b.finished().peerName)
    }

    @Test
    fun `a link that drops part-way reconnects and continues where the receiver stopped`() {
        val a = node("A")
        val b = node("B")
        val data = bytes(400_000)
        var attempts = 0
        val id = a.sendVia("B", null, listOf(source("big.bin", data))) {
            // Only the first attempt breaks, after 200_000 of the 400_000 bytes; any later attempt
            // has no limit.
            connect(b, if (attempts++ == 0) 200_000 else Long.MAX_VALUE)
        }
        b.pending().accept()
        assertEquals(TransferStatus.Completed, a.finished(id).status)
        val got = b.finished()
        assertEquals(listOf(TransferStatus.Completed), b.transfers.value.map { it.status })
        assertArrayEquals(data, File(got.locations[0]).readBytes())
        // No aborted sink and exactly two attempts show the second link continued the file instead
        // of starting over.
        assertTrue(aborted.isEmpty() && attempts == 2)
    }

    @Test
    fun `a partial nobody resumes is Failed after stop`() {
        val a = node("A")
        val b = node("B")
        var attempts = 0
        a.sendVia("B", null, listOf(source("big.bin", bytes(400_000)))) {
            // A second connection attempt would fail this check, so the transfer can never be
            // resumed.
            check(attempts++ == 0)
            connect(b, 200_000)
        }
        b.pending().accept()
        // Connecting here means B holds the partial file and waits for the sender to come back.
        waitFor { b.row().status == TransferStatus.Connecting }
        b.stop()
        assertEquals(TransferStatus.Failed, b.row().status)
        assertEquals(listOf("big.bin"), aborted)
    }
}
