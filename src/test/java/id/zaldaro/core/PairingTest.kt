/*
 * Checks that pairing links encode and decode, both direct links and links through a relay room,
 * and which malformed links decode to null. It also checks how sanitizeFileName cleans file names.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.discovery.PairingInfo
import id.zaldaro.core.protocol.sanitizeFileName
import id.zaldaro.core.relay.RelayClient
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PairingTest {
    private val key = DeviceIdentity.generate().publicKey

    @Test
    fun `direct and relay links decode back to the same device`() {
        val direct = PairingInfo("Ponsel & Budi", key, 41830, listOf("10.77.0.1", "127.0.0.1"))
        // The relay form adds the relay's URL and the room derived from the same key.
        val relay = direct.copy(relayUrl = "http://127.0.0.1:8080", room = RelayClient.roomFor(key))
        assertTrue(direct.encode().startsWith("zaldaro://pair?"))
        assertTrue(relay.encode().startsWith("http://127.0.0.1:8080/#"))
        for (info in listOf(direct, relay)) {
            val back = PairingInfo.decode(info.encode())!!
            assertArrayEquals(key, back.publicKey)
            // The key is copied from the decoded value because a data class compares ByteArray
            // fields by reference, so two equal keys would otherwise differ.
            assertEquals(info.copy(publicKey = back.publicKey), back)
        }
    }

    @Test
    fun `links without a key, with a bad key length or with neither port nor room are null`() {
        // Takes the encoded key parameter from a valid link so the broken links below can reuse
        // it.
        val k = PairingInfo("x", key, 1).encode().substringAfter("k=").substringBefore('&')
        assertNull(PairingInfo.decode("zaldaro://pair?v=1&n=x&p=1"))
        // Dropping four characters leaves a key of the wrong length.
        assertNull(PairingInfo.decode("zaldaro://pair?v=1&n=x&k=${k.drop(4)}&p=1"))
        // The key is valid, but the link has neither a port nor a room.
        assertNull(PairingInfo.decode("zaldaro://pair?v=1&n=x&k=$k"))
    }

    @Test
    fun `file names lose path parts, reserved characters and leading dots`() {
        // Only the last path component survives, whatever separators come before it.
        assertEquals("passwd", sanitizeFileName("../../etc/passwd"))
        assertEquals("x.txt", sanitizeFileName("..\\x.txt"))
        assertEquals("abcd.txt", sanitizeFileName("a<b>:c|d?.txt"))
        // A name made only of dots is replaced by "file".
        assertEquals("file", sanitizeFileName("..."))
    }
}
