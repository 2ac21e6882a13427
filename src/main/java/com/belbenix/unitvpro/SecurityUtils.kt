/*
 * Crypto helpers whose digest, HMAC and nonce results all pass through bytesToHex, so each is
 * returned as lowercase hex with two characters per byte; constantTimeEquals compares strings
 * byte-wise, and the shared SecureRandom feeds every nonce.
 */
package com.belbenix.unitvpro

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {
    private val secureRandom = SecureRandom()
    private val hexChars = "0123456789abcdef".toCharArray()

    fun sha256(value: String): String = sha256(value.toByteArray(StandardCharsets.UTF_8))

    fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return bytesToHex(digest)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmacSha256(secret: String, payload: String): String {
        // The same algorithm name from SecureConfig selects both the Mac and the key type; the
        // declared exceptions propagate to the caller.
        val mac = Mac.getInstance(SecureConfig.algorithm())
        val key = SecretKeySpec(secret.toByteArray(StandardCharsets.UTF_8), SecureConfig.algorithm())
        mac.init(key)
        return bytesToHex(mac.doFinal(payload.toByteArray(StandardCharsets.UTF_8)))
    }

    fun nonce(byteCount: Int = 16): String {
        // Sizes below 16 are raised to 16, so nonce(4) still returns 32 hex characters.
        val bytes = ByteArray(byteCount.coerceAtLeast(16))
        secureRandom.nextBytes(bytes)
        return bytesToHex(bytes)
    }

    fun constantTimeEquals(left: String?, right: String?): Boolean {
        // Null on either side counts as unequal, even when both are null.
        if (left == null || right == null) return false
        // Compares UTF-8 bytes; strings of different byte length return false.
        return MessageDigest.isEqual(
            left.toByteArray(StandardCharsets.UTF_8),
            right.toByteArray(StandardCharsets.UTF_8)
        )
    }

    fun bytesToHex(bytes: ByteArray): String {
        val result = CharArray(bytes.size * 2)
        var index = 0
        for (byte in bytes) {
            // Masking turns the sign-extended byte into 0..255: byte -1 becomes 255, giving "ff",
            // and 0x0A gives "0a".
            val value = byte.toInt() and 0xFF
            result[index++] = hexChars[value ushr 4]
            result[index++] = hexChars[value and 0x0F]
        }
        return String(result)
    }
}
