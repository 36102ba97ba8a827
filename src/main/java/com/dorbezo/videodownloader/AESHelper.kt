package com.dorbezo.videodownloader

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts and decrypts the links handed to the app (deep link "link" parameter, referrer
 * utm_content). AES/CBC/PKCS5Padding with a fixed key and IV, so the same text always gives the
 * same token. The token is URL-safe Base64 without padding or line breaks, so it can be put into
 * a query parameter as is.
 */
object AESHelper {

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val ALGORITHM = "AES"

    // Both must be exactly 16 bytes (AES-128 key, one AES block of IV).
    private const val KEY = "dBz0-VidLoad-K3y"
    private const val IV = "dBz0-VidLoad-1v0"

    private const val ENCODE_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    private const val DECODE_FLAGS = Base64.URL_SAFE or Base64.NO_WRAP

    /**
     * Returns the token for text, or null for null text or when the cipher fails.
     */
    fun encrypt(text: String?): String? {
        if (text == null) return null
        return try {
            val encrypted = createCipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(encrypted, ENCODE_FLAGS)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the text a token from encrypt stands for. Null, blank, non-Base64 input, a wrong
     * length or padding, and a result that is not valid UTF-8 all give null.
     */
    fun decrypt(text: String?): String? {
        val token = text?.trim()
        if (token.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(token, DECODE_FLAGS)
            val decrypted = createCipher(Cipher.DECRYPT_MODE).doFinal(bytes)
            // Strict decoding: bytes that decrypt with a valid padding by chance but are not text
            // are refused instead of being returned as garbage.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decrypted))
                .toString()
        } catch (e: Throwable) {
            null
        }
    }

    private fun createCipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            mode,
            SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), ALGORITHM),
            IvParameterSpec(IV.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }
}
