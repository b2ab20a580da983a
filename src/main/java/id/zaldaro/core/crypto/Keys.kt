package id.zaldaro.core.crypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Pasangan kunci X25519 mentah, masing-masing 32 byte. */
class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray) {
    companion object {
        fun generate(): KeyPair {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            // The raw key is the last 32 bytes of both standard encodings.
            return KeyPair(pair.private.encoded.takeLast(32).toByteArray(), pair.public.encoded.takeLast(32).toByteArray())
        }
    }
}

/** Identitas perangkat: kunci statis Noise. Aplikasi membuatnya sekali dan menyimpannya. */
class DeviceIdentity(val keyPair: KeyPair) {
    val publicKey: ByteArray get() = keyPair.publicKey
    val fingerprint: String = fingerprintOf(keyPair.publicKey)

    companion object {
        fun generate() = DeviceIdentity(KeyPair.generate())
    }
}

// DER headers of X25519 keys (RFC 8410), before the 32 raw bytes.
private val PUBLIC_PREFIX = hex("302a300506032b656e032100")
private val PRIVATE_PREFIX = hex("302e020100300506032b656e04220420")

private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** Rahasia bersama X25519 antara [keyPair] dan [remotePublicKey]. */
fun dh(keyPair: KeyPair, remotePublicKey: ByteArray): ByteArray {
    val factory = KeyFactory.getInstance("X25519")
    return KeyAgreement.getInstance("X25519").run {
        init(factory.generatePrivate(PKCS8EncodedKeySpec(PRIVATE_PREFIX + keyPair.privateKey)))
        doPhase(factory.generatePublic(X509EncodedKeySpec(PUBLIC_PREFIX + remotePublicKey)), true)
        generateSecret()
    }
}

fun sha256(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").run {
        parts.forEach { update(it) }
        digest()
    }

private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { update(it) }
        doFinal()
    }

/** HKDF Noise dengan dua keluaran 32 byte. */
fun hkdf2(chainingKey: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
    val temp = hmac(chainingKey, ikm)
    val out1 = hmac(temp, byteArrayOf(1))
    return out1 to hmac(temp, out1, byteArrayOf(2))
}

/** Sidik jari kunci publik: SHA-256 dalam heksadesimal huruf kecil. */
fun fingerprintOf(key: ByteArray): String = sha256(key).joinToString("") { "%02x".format(it) }

/** Kode verifikasi enam digit dari hash jabat tangan; sama di kedua perangkat. */
fun verificationCodeOf(handshakeHash: ByteArray): String {
    val n = handshakeHash.take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    return "%06d".format(n % 1_000_000)
}

fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
