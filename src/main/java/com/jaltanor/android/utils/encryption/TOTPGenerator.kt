package com.jaltanor.android.utils.encryption

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Time-based one-time passwords (RFC 6238): HMAC-SHA1 over the number of 30-second steps since the
 * epoch, keyed with the UTF-8 bytes of the secret.
 */
object TOTPGenerator {

    fun generate(secret: String, digits: Int): String {
        return generate(secret, digits, System.currentTimeMillis() / 1000 / 30)
    }

    private fun generate(secret: String, digits: Int, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        // Dynamic truncation: 31 bits read at the offset named by the last nibble.
        val offset = hash[hash.size - 1].toInt() and 0x0f
        val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
        var modulo = 1L
        repeat(digits) { modulo *= 10 }
        return (binary % modulo).toString().padStart(digits, '0')
    }
}
