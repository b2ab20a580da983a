package id.zaldaro.core.discovery

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/**
 * Data pairing yang dibawa lewat QR/link.
 *
 *  - Link langsung `zaldaro://pair?...`: berisi port dan alamat.
 *  - Link relay: URL halaman relay + ruang, parameternya di fragment.
 */
data class PairingInfo(
    val name: String,
    val publicKey: ByteArray,
    val port: Int = 0,
    val addresses: List<String> = emptyList(),
    val relayUrl: String? = null,   // link relay bila relayUrl dan room non-null
    val room: String? = null,
) {
    fun encode(): String {
        // Urutan parameter tetap: n, k, r, p, a.
        val params = buildList {
            add("n" to name)
            // URL-safe and unpadded, so a 32-byte key becomes 43 link-safe characters.
            add("k" to Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey))
            if (room != null) add("r" to room)
            // Port 0 means no port, so it is left out and decode falls back to 0.
            if (port > 0) add("p" to port.toString())
            if (addresses.isNotEmpty()) add("a" to addresses.joinToString(","))
        }
        return if (relayUrl != null && room != null) {
            // Fragment, bukan query: isinya tidak terkirim ke server lewat HTTP.
            val fragment = params.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
            "${relayUrl.trimEnd('/')}/#$fragment"
        } else {
            val query = params.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
            "zaldaro://pair?v=1&$query"
        }
    }

    companion object {
        /**
         * Spaces become '+', which URLDecoder turns back into spaces.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        fun decode(text: String): PairingInfo? = try {
            val uri = URI(text.trim())
            // Dua wujud link: skema `zaldaro://pair?...` dan URL halaman relay.
            // Parameternya sama, cuma pembawanya beda: query vs fragment.
            val (query, relayUrl) = when {
                // For relay links, only scheme, host and port are kept as relayUrl; path and query
                // are dropped.
                uri.scheme == "zaldaro" && uri.host == "pair" -> uri.rawQuery to null
                (uri.scheme == "https" || uri.scheme == "http") && uri.rawFragment != null ->
                    uri.rawFragment to URI(uri.scheme, null, uri.host, uri.port, null, null, null).toString()
                else -> return null
            }
            fun String.dec() = URLDecoder.decode(this, "UTF-8")
            // Pieces without '=' are ignored; for repeated keys the last value wins.
            val p = query.split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                k to v.dec()
            }
            // Throws if "k" is absent, which makes decode return null.
            val key = Base64.getUrlDecoder().decode(p.getValue("k"))
            val port = p["p"]?.toInt() ?: 0
            // Id ruang relay hanya huruf/angka/garis bawah/tanda pisah.
            val room = p["r"]?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{16,64}")) }
            // An invalid room is dropped rather than failing, but the key must be exactly 32
            // bytes.
            require(key.size == 32 && port in 0..65535)
            // Tanpa ruang relay, port wajib ada; dengan relay, port=0 wajar.
            require(port > 0 || (room != null && relayUrl != null)) { "Link tidak berisi alamat maupun ruang relay" }
            PairingInfo(
                name = p["n"].orEmpty().take(64),
                publicKey = key,
                port = port,
                addresses = p["a"].orEmpty().split(',').filter(String::isNotBlank).take(8),
                relayUrl = if (room != null) relayUrl else null,
                room = if (relayUrl != null) room else null,
            )
        } catch (e: Throwable) {
            // Every parse failure, including a missing query, bad Base64 or a non-numeric port,
            // gives null.
            null
        }
    }
}
