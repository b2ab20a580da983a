package id.zaldaro.core.protocol

import kotlinx.serialization.json.Json

/** Pelanggaran protokol oleh perangkat lain. Bukan IOException: transfer dibuang, tidak disambung ulang. */
class ProtocolException(message: String) : Exception(message)

/** Satu pesan aplikasi: kendali atau potongan data file. */
sealed class Frame {
    data class ControlFrame(val control: Control) : Frame()

    class Data(val bytes: ByteArray) : Frame()
}

/**
 * Bentuk pesan di kanal: satu byte jenis, lalu JSON (kendali) atau byte mentah (data).
 * A data frame of CHUNK_SIZE bytes is one byte longer, well within MAX_CHANNEL_PAYLOAD.
 */
object FrameCodec {
    private const val TYPE_CONTROL: Byte = 0
    private const val TYPE_DATA: Byte = 1

    /** JSON bersama: pesan, pengumuman LAN, penyimpanan tepercaya, dan pesan relay. */
    val json = Json { ignoreUnknownKeys = true }

    fun encode(control: Control): ByteArray =
        byteArrayOf(TYPE_CONTROL) + json.encodeToString(Control.serializer(), control).toByteArray(Charsets.UTF_8)

    fun encodeData(buffer: ByteArray, length: Int): ByteArray =
        ByteArray(length + 1).also {
            it[0] = TYPE_DATA
            System.arraycopy(buffer, 0, it, 1, length)
        }

    fun decode(bytes: ByteArray): Frame = when (bytes.firstOrNull()) {
        TYPE_DATA -> Frame.Data(bytes.copyOfRange(1, bytes.size))
        TYPE_CONTROL -> Frame.ControlFrame(
            runCatching { json.decodeFromString(Control.serializer(), String(bytes, 1, bytes.size - 1, Charsets.UTF_8)) }
                .getOrElse { throw ProtocolException("Pesan kendali tidak valid") },
        )
        else -> throw ProtocolException("Jenis pesan tidak dikenal")
    }

    fun encodeHello(hello: Hello): ByteArray = json.encodeToString(Hello.serializer(), hello).toByteArray(Charsets.UTF_8)

    fun decodeHello(bytes: ByteArray): Hello = json.decodeFromString(Hello.serializer(), String(bytes, Charsets.UTF_8))
}
