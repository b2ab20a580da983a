// Stand-in for the Zaldaro relay server, which can't be had here: a small WebSocket relay on loopback that
// speaks what RelayClient and RelayConnection expect (challenge and auth for hosts, pairing, byte pass-through).
// Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=id.zaldaro.stubs.RelayServerKt -Dexec.args=PORT
package id.zaldaro.stubs

import id.zaldaro.core.crypto.KeyPair
import id.zaldaro.core.crypto.dh
import id.zaldaro.core.relay.RelayClient
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayServer(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private class Peer(val room: String, val role: String, val nonce: ByteArray) {
        @Volatile var partner: WebSocket? = null
    }

    private val serverKey = KeyPair.generate()
    private val waiting = ConcurrentHashMap<String, WebSocket>()
    private val started = CountDownLatch(1)
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** Starts the server and waits until it listens; [getPort] then gives the bound port. */
    fun startAndWait(): RelayServer = apply {
        isReuseAddr = true
        start()
        started.await()
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val query = URI(handshake.resourceDescriptor).query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val room = query["room"].orEmpty()
        val peer = Peer(room, query["role"].orEmpty(), ByteArray(32).also { SecureRandom().nextBytes(it) })
        conn.setAttachment(peer)
        when (peer.role) {
            "host" -> conn.send("""{"type":"challenge","key":"${b64.encodeToString(serverKey.publicKey)}","nonce":"${b64.encodeToString(peer.nonce)}"}""")
            "guest" -> {
                val host = waiting.remove(room) ?: return refuse(conn, "no_host")
                host.getAttachment<Peer>().partner = conn
                peer.partner = host
                host.send("""{"type":"paired"}""")
                conn.send("""{"type":"paired"}""")
            }
            else -> refuse(conn, "bad_request")
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val peer = conn.getAttachment<Peer>()
        val msg = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull() ?: return
        if (peer.role != "host" || msg["type"]?.jsonPrimitive?.content != "auth") return
        val ok = runCatching {
            val decoder = Base64.getUrlDecoder()
            val hostKey = decoder.decode(msg.getValue("key").jsonPrimitive.content)
            val mac = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(dh(serverKey, hostKey), "HmacSHA256"))
                update("zaldaro-relay-auth".toByteArray())
            }
            RelayClient.roomFor(hostKey) == peer.room &&
                MessageDigest.isEqual(mac.doFinal(peer.nonce), decoder.decode(msg.getValue("proof").jsonPrimitive.content))
        }.getOrDefault(false)
        if (!ok) return refuse(conn, "auth_failed")
        waiting[peer.room] = conn
        conn.send("""{"type":"waiting"}""")
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        conn.getAttachment<Peer>().partner?.send(message)
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val peer = conn.getAttachment<Peer>() ?: return
        waiting.remove(peer.room, conn)
        peer.partner?.close(1000)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) started.countDown()
    }

    private fun refuse(conn: WebSocket, code: String) {
        conn.send("""{"type":"error","code":"$code"}""")
        conn.close(1000)
    }
}

fun main(args: Array<String>) {
    val server = RelayServer(args.firstOrNull()?.toInt() ?: 8080).startAndWait()
    println("Relay pengganti berjalan di ws://127.0.0.1:${server.port}/ws")
}
