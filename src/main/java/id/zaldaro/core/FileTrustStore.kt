package id.zaldaro.core

import id.zaldaro.core.crypto.fingerprintOf
import id.zaldaro.core.protocol.FrameCodec
import java.io.File
import kotlinx.serialization.builtins.ListSerializer

/**
 * Implementasi bawaan [TrustStore] berbasis JSON yang disimpan di [file].
 * Fingerprint tiap entri diverifikasi ulang saat dibaca: entri yang tak cocok dibuang
 * tanpa menyentuh file di disk, dan file yang tak terbaca menghasilkan daftar kosong.
 */
class FileTrustStore(private val file: File) : TrustStore {
    private val serializer = ListSerializer(TrustedDevice.serializer())

    override fun load(): List<TrustedDevice> =
        runCatching {
            // runCatching is inline, so this return exits load() directly.
            if (!file.exists()) return emptyList()
            val raw = FrameCodec.json.decodeFromString(serializer, file.readText())
            // A key whose fingerprint cannot be computed counts as a mismatch, and its entry is
            // dropped.
            raw.filter { runCatching { fingerprintOf(it.publicKeyBytes) == it.fingerprint }.getOrDefault(false) }
        }.getOrDefault(emptyList())

    override fun save(devices: List<TrustedDevice>) {
        file.parentFile?.mkdirs()
        // Tulis ke file sementara, lalu ganti nama ke file tujuan.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(FrameCodec.json.encodeToString(serializer, devices))
        // renameTo may refuse to replace an existing file on some platforms, so the target is
        // deleted and the rename retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
