/*
 * Tests how an offer ends on both nodes: rejection, the decision timeout, integrity faults in
 * received data, and cancellation from either side at different stages. Most cases drive two real
 * nodes through TestApp's helpers and wait on their rows. The integrity faults use a hand-made
 * sender on a raw socket instead, so it can send data the real sender never would.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.Control
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.protocol.Frame
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.Hello
import id.zaldaro.core.transfer.FileSource
import java.io.ByteArrayInputStream
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DecisionTest : TestApp() {
    /**
     * Offers one 1000-byte random file named f.bin to b, using b's pairing info as the target.
     */
    private fun sendOne(a: ZaldaroNode, b: ZaldaroNode) =
        a.send(SendTarget.from(b.pairingInfo()), listOf(source("f.bin", bytes(1000))))

    @Test
    fun `a rejected offer ends Rejected on both rows`() {
        val a = node("A")
        val b = node("B")
        val id = sendOne(a, b)
        b.pending().reject()
        assertEquals(TransferStatus.Rejected, a.finished(id).status)
        assertEquals(TransferStatus.Rejected, b.finished().status)
    }

    @Test
    fun `an offer nobody answers in time ends Rejected`() {
        val a = node("A")
        // A 300 ms decision window lets the offer expire without any call to accept or reject.
        val b = node("B", decisionTimeoutMs = 300)
        val id = sendOne(a, b)
        assertEquals(TransferStatus.Rejected, a.finished(id).status)
        assertEquals(TransferStatus.Rejected, b.finished().status)
        assertTrue(b.pendingOffers.value.isEmpty())
    }

    /** A sender that follows the protocol up to the data and then sends [data] and, when [hash] is given, a FileEnd with it. */
    private fun faultySend(b: ZaldaroNode, size: Long, data: ByteArray, hash: String?): Control {
        // Opens its own secure channel to B with a fresh identity, offers one bad.bin of the
        // declared size, accepts on B and checks the approving Decision. It then writes the given
        // data as a single frame and returns whatever control B answers with.
        Socket("127.0.0.1", b.port).use { s ->
            val hello = FrameCodec.encodeHello(Hello("M", "test"))
            val channel = SecureChannel.initiate(s.getInputStream(), s.getOutputStream(), DeviceIdentity.generate(), hello)
            channel.send(FrameCodec.encode(Control.Offer(listOf(FileMeta("bad.bin", size)), "transfer-1")))
            b.pending().accept()
            assertEquals(Control.Decision(true, null), (FrameCodec.decode(channel.receive()) as Frame.ControlFrame).control)
            channel.send(FrameCodec.encodeData(data, data.size))
            // FileEnd names file index 0, which is the only file in the offer.
            if (hash != null) channel.send(FrameCodec.encode(Control.FileEnd(0, hash)))
            return (FrameCodec.decode(channel.receive()) as Frame.ControlFrame).control
        }
    }

    @Test
    fun `a hash or size fault fails the receive and aborts the sink`() {
        val b = node("B")
        // Three bytes match the declared size, but the hash "00" cannot match their digest.
        val hashFault = faultySend(b, 3, byteArrayOf(1, 2, 3), "00")
        assertEquals(false, (hashFault as Control.Result).ok)
        assertEquals(TransferStatus.Failed, b.finished().status)
        assertEquals(listOf("bad.bin"), aborted)
        // Clears the failed row so that the next finished() call finds the second fault's row.
        b.clearFinished()
        // Four bytes against a declared size of 3, with no FileEnd, exercise the size check alone.
        val sizeFault = faultySend(b, 3, byteArrayOf(1, 2, 3, 4), null)
        assertEquals(false, (sizeFault as Control.Result).ok)
        assertEquals(TransferStatus.Failed, b.finished().status)
    }

    @Test
    fun `cancel ends a sending row Cancelled, a waiting offer Rejected and a running receive Cancelled`() {
        val a = node("A")
        val b = node("B")
        val first = sendOne(a, b)
        // Waits until the offer has reached B, so the cancel on A hits a row that is really
        // waiting for an answer.
        b.pending()
        a.cancel(first)
        assertEquals(TransferStatus.Cancelled, a.finished(first).status)
        val second = sendOne(a, b)
        // The first offer is still waiting on B beside the second one, so B's list holds two
        // entries.
        waitFor { b.pendingOffers.value.size == 2 }
        b.cancel(b.pendingOffers.value.last().transferId)
        waitFor { b.transfers.value.count { !it.isActive } == 1 }
        assertEquals(TransferStatus.Rejected, a.finished(second).status)
        b.clearFinished()
        // Only the first offer's row is left on B, still waiting for an answer.
        assertEquals(listOf(TransferStatus.WaitingForAccept), b.transfers.value.map { it.status })
        b.pendingOffers.value.first().reject()
        waitFor { b.pendingOffers.value.isEmpty() }
        // Each read sleeps 10 ms and returns at most 4096 bytes, so a million bytes take about 245
        // reads. That keeps the receive running long enough to cancel it partway.
        val slow = object : FileSource {
            override val meta = FileMeta("slow.bin", 1_000_000)
            override fun open() = object : ByteArrayInputStream(bytes(1_000_000)) {
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    Thread.sleep(10)
                    return super.read(b, off, minOf(len, 4096))
                }
            }
        }
        a.send(SendTarget.from(b.pairingInfo()), listOf(slow))
        val running = b.pending().also { it.accept() }.transferId
        // Cancels only after some bytes have arrived, so the cancel hits a receive that is already
        // running.
        waitFor { b.row(running).transferred > 0 }
        b.cancel(running)
        assertEquals(TransferStatus.Cancelled, b.finished(running).status)
        // The sender's reconnect finds nothing to resume: B is asked again.
        b.pending().reject()
        // The receive's sink must have been aborted, so no partial file stays in the folder.
        assertTrue("slow.bin" in aborted)
        assertTrue(b.transfers.value.none { it.status == TransferStatus.Completed })
    }
}
