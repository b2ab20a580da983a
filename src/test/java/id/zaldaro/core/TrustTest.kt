/*
 * Checks device trust end to end between nodes from TestApp: trusting on accept, auto-accept that
 * skips the prompt, and untrust bringing the prompt back; then FileTrustStore keeping trusted
 * devices across a restart and how it handles tampered or non-JSON files.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TrustTest : TestApp() {
    @Test
    fun `trust on accept, auto-accept without a prompt, untrust brings the prompt back`() {
        val a = node("A")
        val b = node("B")
        val target = SendTarget.from(b.pairingInfo())
        a.send(target, listOf(source("1", bytes(10))))
        // Accepting with trust is what puts A into B's trusted list.
        b.pending().accept(trustDevice = true)
        assertEquals(listOf("A"), b.trusted.value.map { it.name })
        b.setAutoAccept(a.fingerprint, true)
        // With auto-accept set, this send completes with no offer left pending on B.
        val auto = a.send(target, listOf(source("2", bytes(10))))
        assertEquals(TransferStatus.Completed, a.finished(auto).status)
        assertTrue(b.pendingOffers.value.isEmpty())
        b.untrust(a.fingerprint)
        assertNull(b.trustedDevice(a.fingerprint))
        // After untrust, the offer needs a manual answer again, so B rejects it.
        a.send(target, listOf(source("3", bytes(10))))
        b.pending().reject()
    }

    @Test
    fun `FileTrustStore keeps devices sorted by name across restarts and drops what doesn't check out`() {
        val file = File(dir, "trust/trusted.json")
        val first = node("B", trustStore = FileTrustStore(file))
        first.trust(DeviceIdentity.generate().publicKey, "zeta")
        first.trust(DeviceIdentity.generate().publicKey, "Alpha")
        first.stop()
        val again = node("B", trustStore = FileTrustStore(file))
        assertEquals(listOf("Alpha", "zeta"), again.trusted.value.map { it.name })
        // Overwriting the first (Alpha) record's fingerprint makes that record fail the load
        // check, so only zeta is loaded.
        file.writeText(file.readText().replaceFirst(again.trusted.value[0].fingerprint, "0".repeat(64)))
        assertEquals(listOf("zeta"), FileTrustStore(file).load().map { it.name })
        file.writeText("bukan json")
        assertTrue(FileTrustStore(file).load().isEmpty())
    }
}
