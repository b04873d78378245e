package com.jaltanor.android.utils.encryption

import android.util.Base64
import com.google.gson.Gson
import com.jaltanor.android.BuildConfig
import com.jaltanor.android.model.JsonModel
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import retrofit2.Response

/**
 * AES/CBC/PKCS5Padding with a 256-bit key, the SHA-256 of the key string. Ciphertext travels as
 * Base64 without line breaks.
 */
object EncryptUtil {

    internal const val TRANSFORMATION = "AES/CBC/PKCS5Padding"

    internal fun secretKey(key: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    /**
     * Decrypts the encrypted `data` of a response body and parses it into clazz. Any failure
     * (no body, empty or undecryptable data, JSON that does not fit) gives null.
     */
    fun <T> responseDecrypt(response: Response<out JsonModel.ResponseData?>, clazz: Class<T>): T? {
        return try {
            val json = AesCipher.decrypt("YOUR_AES_KEY", response.body()?.data, BuildConfig.IV).data
            if (json.isNullOrEmpty()) null else Gson().fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the Base64 text of data encrypted with key and the raw 16-byte iv.
     */
    fun AESEncrypt(data: String, key: String, iv: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
        return Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
