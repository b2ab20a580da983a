package id.zaldaro.core.protocol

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
