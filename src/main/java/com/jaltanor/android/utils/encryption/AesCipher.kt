package com.jaltanor.android.utils.encryption

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * The result of a decryption: data is the plain text, or null when the input was null, empty or
 * could not be decrypted. The inverse of EncryptUtil.AESEncrypt.
 */
class AesCipher private constructor(val data: String?) {

    companion object {
        /**
         * iv is the Base64 text of the 16-byte IV (BuildConfig.IV). Never throws.
         */
        fun decrypt(key: String, data: String?, iv: String): AesCipher {
            return try {
                val cipher = Cipher.getInstance(EncryptUtil.TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, EncryptUtil.secretKey(key), IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)))
                AesCipher(String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8))
            } catch (e: Exception) {
                AesCipher(null)
            }
        }
    }
}
