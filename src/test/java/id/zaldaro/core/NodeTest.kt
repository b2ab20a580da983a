/*
 * Covers a node's basic life: choosing a port and shutting down, a two-file send through a pairing
 * link, and a sender that refuses a peer whose key differs from the one it expects. Each test
 * waits on the rows of both nodes through TestApp.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.discovery.PairingInfo
import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NodeTest : TestApp() {
    @Test
    fun `start takes 41830 or a free port, stop gives 0 and ends links and waiting offers`() {
        // A gets the requested port, and B asks for the same one while A already holds it.
        val a = node("A", port = 41830)
        val b = node("B", port = 41830)
        assertEquals(41830, a.port)
        assertTrue(b.port > 0 && b.port != 41830)
        val id = b.send(SendTarget.from(a.pairingInfo()), listOf(source("x", bytes(5))))
        // Waits until the offer has reached A, so stop has a waiting offer and an open link to
        // end.
        a.pending()
        a.stop()
        assertEquals(0, a.port)
        assertEquals(TransferStatus.Failed, b.finished(id).status)
        waitFor { a.pendingOffers.value.isEmpty() && a.transfers.value.none { it.isActive } }
    }

    @Test
    fun `send to a paired device, accept, and both rows complete`() {
        val a = node("A")
        val b = node("B")
        val one = bytes(150_000)
        val two = bytes(10)
        // Encoding and decoding the link first makes the send use what a pasted link carries.
        val info = PairingInfo.decode(b.pairingInfo().encode())!!
        val id = a.send(SendTarget.from(info), listOf(source("one.bin", one), source("two.txt", two)))
        b.pending().accept()
        val sent = a.finished(id)
        val got = b.finished()
        assertEquals(TransferStatus.Completed, sent.status)
        assertEquals(TransferStatus.Completed, got.status)
        assertEquals(sent.verificationCode, got.verificationCode)
        // 150_000 + 10 bytes: the sender's count spans both files.
        assertEquals(150_010L, sent.transferred)
        assertEquals(2, got.locations.size)
        // Saved locations follow the order of the files in the offer.
        assertArrayEquals(one, File(got.locations[0]).readBytes())
        assertArrayEquals(two, File(got.locations[1]).readBytes())
    }

    @Test
    fun `a wrong expected key fails before any offer`() {
        val a = node("A")
        val b = node("B")
        // Pins a freshly generated key that cannot be B's.
        val target = SendTarget.from(b.pairingInfo()).copy(expectedKey = DeviceIdentity.generate().publicKey)
        val row = a.finished(a.send(target, listOf(source("x", bytes(5)))))
        assertEquals(TransferStatus.Failed, row.status)
        // The pause gives any stray offer time to arrive, so the empty lists show nothing reached
        // B.
        Thread.sleep(300)
        assertTrue(b.pendingOffers.value.isEmpty() && b.transfers.value.isEmpty())
    }
}
