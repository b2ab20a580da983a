package id.zaldaro.core

/**
 * Membersihkan nama perangkat: karakter kontrol dibuang, spasi tepi dipangkas, lalu
 * dipotong ke [MAX_DEVICE_NAME] karakter; nama yang kosong menjadi "Perangkat".
 */
fun cleanDeviceName(name: String): String =
    name.filter { it.code >= 0x20 }.trim().take(MAX_DEVICE_NAME).ifEmpty { "Perangkat" }

/**
 * Counted in Kotlin chars after trimming. For example, a 50-char name keeps its first 40.
 */
const val MAX_DEVICE_NAME = 40

/** Jeda backoff penyambungan ulang transfer yang putus di tengah jalan. */
val RETRY_DELAYS_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
