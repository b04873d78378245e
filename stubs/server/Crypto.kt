// Stub server (stubs/server), part of the replacement of the app's backend: the app's encryption
// (AES/CBC/PKCS5Padding with the SHA-256 of the key string and the build's IV, Base64 on the wire),
// the TOTP check (RFC 6238, HMAC-SHA1, 30 s steps, key = the secret string's UTF-8 bytes), the
// Pusher channel signature, and the small PDF and PNG files the server hands out.
package stub.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class Crypto(key: String, ivBase64: String) {
    private val keySpec = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
    private val ivSpec = IvParameterSpec(Base64.getDecoder().decode(ivBase64))

    fun encrypt(text: String): String = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        Base64.getEncoder().encodeToString(doFinal(text.toByteArray()))
    }

    fun decrypt(base64: String): String = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        String(doFinal(Base64.getMimeDecoder().decode(base64)))
    }

    companion object {
        fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance(algorithm).run { init(SecretKeySpec(key, algorithm)); doFinal(data) }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun totp(secret: String, digits: Int, step: Long = System.currentTimeMillis() / 30000): String {
            val h = hmac("HmacSHA1", secret.toByteArray(), java.nio.ByteBuffer.allocate(8).putLong(step).array())
            val o = h[h.size - 1].toInt() and 15
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                    ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            var mod = 1L
            repeat(digits) { mod *= 10 }
            return (bin % mod).toString().padStart(digits, '0')
        }

        /** The current step and the one before it are accepted. */
        fun totpValid(code: String?, secrets: List<String>): Boolean {
            if (code.isNullOrEmpty()) return false
            val now = System.currentTimeMillis() / 30000
            return secrets.any { s -> (0..1).any { totp(s, code.length, now - it) == code } }
        }

        /** A one-page PDF showing one line of (ASCII) text. */
        fun pdf(text: String): ByteArray {
            val safe = text.filter { it.code in 32..126 && it != '(' && it != ')' && it != '\\' }
            val stream = "BT /F1 18 Tf 60 760 Td ($safe) Tj ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${stream.length} >>\nstream\n$stream\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
            val out = StringBuilder("%PDF-1.4\n")
            val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
            val xref = out.length
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.ISO_8859_1)
        }

        /** A small PNG in a colour taken from the name (flags, thumbnails, avatars, banners). */
        fun png(name: String, width: Int = 64, height: Int = 48): ByteArray {
            val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = Color(name.hashCode() or 0x404040)
            g.fillRect(0, 0, width, height)
            g.color = Color.WHITE
            g.fillRect(0, height / 3, width, height / 3)
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
