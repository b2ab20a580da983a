package id.zaldaro.core

import id.zaldaro.core.relay.RelayConnection
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * Jalur yang benar-benar dipakai sebuah transfer, seragam apa pun rutenya:
 * TCP langsung (soket) atau relay (koneksi relay).
 * [closeable] menutup jalur; [setReadTimeout] mengatur batas waktu baca transportnya.
 */
class Link(
    val input: InputStream,
    val output: OutputStream,
    val closeable: Closeable,
    val setReadTimeout: (Long) -> Unit = {},
    /** true bila transfer lewat server relay. */
    val viaRelay: Boolean = false,
    /** true bila transfer lewat jalur Nearby. */
    val viaNearby: Boolean = false,
) {
    companion object {
        /**
         * soTimeout takes an Int, so the Long is narrowed with toInt(), which keeps only its low
         * 32 bits. A value of 0 means reads wait indefinitely.
         */
        fun of(socket: Socket) = Link(
            input = socket.getInputStream(),
            output = socket.getOutputStream(),
            closeable = socket,
            setReadTimeout = { ms -> socket.soTimeout = ms.toInt() },
            viaRelay = false,
        )

        /**
         * The relay connection keeps the timeout as a Long. Closing the link closes this
         * connection. viaNearby stays false in both factories.
         */
        fun of(conn: RelayConnection) = Link(
            input = conn.input,
            output = conn.output,
            closeable = conn,
            setReadTimeout = { ms -> conn.readTimeoutMs = ms },
            viaRelay = true,
        )
    }
}
