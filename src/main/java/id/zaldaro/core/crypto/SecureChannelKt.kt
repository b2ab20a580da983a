package id.zaldaro.core.crypto

/**
 * Mixed into the handshake hash; both devices must use identical bytes or the handshake fails.
 */
internal val PROLOGUE = "zaldaro/1".toByteArray()

/** Ukuran payload polos maksimum per pesan terenkripsi. */
const val MAX_CHANNEL_PAYLOAD = 65519
