/*
 * Runs a real RelayServer on a free port for each test. One test makes a sender fall back to the
 * receiver's relay room after its LAN address fails, and the file arrives intact. Two more check
 * the errors when a room has no host and when the relay cannot be reached at all.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.relay.RelayClient
import id.zaldaro.core.relay.RelayConnection
import id.zaldaro.stubs.RelayServer
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RelayTest : TestApp() {
    private val server = RelayServer(0).startAndWait()
    private val relayUrl = "http://127.0.0.1:${server.port}"
    /** Nothing listens on port 1 in the test namespace, and no free port can turn out to be it. */
    private val closedPort = 1

    @AfterEach
    fun stopRelay() = server.stop()

    @Test
    fun `a sender whose LAN addresses fail goes through the relay host's room`() {
        val a = node("A")
        val b = node("B", relayUrl = relayUrl)
        // The link is read only after B is online at the relay, because a link is expected to
        // start with the relay URL.
        waitFor { b.relayState.value.status == RelayStatus.Online }
        val link = b.pairingInfo().encode()
        assertTrue(link.startsWith("$relayUrl/#"))
        // The real relay room stays, but the direct address is pointed at the closed port, so only
        // the relay path can succeed.
        val info = PairingInfo.decode(link)!!.copy(addresses = listOf("127.0.0.1"), port = closedPort)
        val data = bytes(200_000)
        val id = a.send(SendTarget.from(info), listOf(source("r.bin", data)))
        b.pending().accept()
        val sent = a.finished(id)
        val got = b.finished()
        assertEquals(TransferStatus.Completed, sent.status, sent.message)
        assertEquals(TransferStatus.Completed, got.status)
        // Both rows must report the relay path, not only the sender's.
        assertTrue(sent.viaRelay && got.viaRelay)
        assertArrayEquals(data, File(got.locations[0]).readBytes())
        b.stop()
        // The pause gives B's relay connection time to close before its state is checked.
        Thread.sleep(200)
        assertEquals(RelayStatus.Off, b.relayState.value.status)
    }

    @Test
    fun `a guest for a room where no host waits fails with a readable message`() {
        val key = DeviceIdentity.generate().publicKey
        val a = node("A")
        // No addresses and port 0, with a relay room for a key that no node hosts.
        val target = SendTarget("X", emptyList(), 0, key, relayUrl, RelayClient.roomFor(key))
        val row = a.finished(a.send(target, listOf(source("x", bytes(3)))))
        assertEquals(TransferStatus.Failed, row.status)
        // The row's message must be exactly the readable text for the relay's no_host error.
        assertEquals(RelayConnection.errorText("no_host"), row.message)
    }

    @Test
    fun `a relay that can't be reached shows Error with a message`() {
        // Nothing listens on the closed port, so reaching the relay fails.
        val b = node("B", relayUrl = "http://127.0.0.1:$closedPort")
        waitFor { b.relayState.value.status == RelayStatus.Error }
        assertTrue(!b.relayState.value.message.isNullOrBlank())
    }
}
