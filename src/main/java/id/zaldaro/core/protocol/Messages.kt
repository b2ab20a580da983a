package id.zaldaro.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

const val PROTOCOL_VERSION = 1

/** Port TCP bawaan untuk transfer langsung. */
const val DEFAULT_TRANSFER_PORT = 41830

/** Ukuran chunk transfer dalam byte. */
const val CHUNK_SIZE = 60 * 1024

/** Buang karakter yang tidak aman untuk nama file. */
fun sanitizeFileName(name: String): String {
    val base = name.substringAfterLast('/').substringAfterLast('\\')
    val cleaned = base.filter { it >= ' ' && it !in "<>:\"|?*" }.trim().trimStart('.')
    // The name is capped at 200 chars, and if nothing survives, e.g. "../..", it becomes "file".
    return cleaned.take(200).ifEmpty { "file" }
}

/** Keterangan satu file dalam penawaran. */
@Serializable
data class FileMeta(
    val name: String,
    val size: Long,
)

/** Pesan aplikasi yang ikut di dalam handshake: nama dan platform perangkat. */
@Serializable
data class Hello(
    val name: String,
    val platform: String,
)

/** Pesan kendali di dalam kanal terenkripsi. */
@Serializable
sealed class Control {
    @Serializable
    @SerialName("offer")
    data class Offer(val files: List<FileMeta>, val transferId: String?) : Control()

    @Serializable
    @SerialName("decision")
    data class Decision(val accepted: Boolean, val resumeFrom: ResumePoint?) : Control()

    @Serializable
    @SerialName("cancel")
    data class Cancel(val reason: String) : Control()

    @Serializable
    @SerialName("file_end")
    data class FileEnd(val index: Int, val sha256: String) : Control()

    @Serializable
    @SerialName("done")
    data object Done : Control()

    @Serializable
    @SerialName("result")
    data class Result(val ok: Boolean, val message: String? = null) : Control()
}
