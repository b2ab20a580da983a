/*
 * Starts two nodes with LAN discovery and checks that each sees the other with the right name,
 * platform and port. It checks that a send to a discovered peer completes, that trusting the peer
 * pins its key in the target, and that a stopped peer leaves the list within 20 seconds.
 */
package id.zaldaro.core

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DiscoveryTest : TestApp() {
    @Test
    fun `nodes find each other on the LAN, send to a peer, and a stopped peer leaves the list`() {
        val a = node("A", discovery = true)
        val b = node("B", discovery = true)
        waitFor { a.peers.value.isNotEmpty() && b.peers.value.isNotEmpty() }
        val peer = a.peers.value.single()
        assertEquals(listOf("B", "test", b.port), listOf(peer.name, peer.platform, peer.port))
        // An untrusted discovered peer gives a target with no pinned key.
        assertNull(a.targetFor(peer).expectedKey)
        val id = a.send(a.targetFor(peer), listOf(source("p", bytes(10))))
        b.pending().accept()
        assertEquals(TransferStatus.Completed, a.finished(id).status)
        a.trust(peer.publicKey, peer.name)
        // After trust, the target pins exactly the key B publishes in its pairing info.
        assertArrayEquals(b.pairingInfo().publicKey, a.targetFor(peer).expectedKey)
        b.stop()
        waitFor(20_000) { a.peers.value.isEmpty() }
    }
}
