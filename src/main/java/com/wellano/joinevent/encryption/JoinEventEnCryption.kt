package com.wellano.joinevent.encryption

import android.content.Context
import android.util.Base64
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The payload cipher shared with the event server: AES/CBC/PKCS5 over UTF-8 text, keyed by the
 * UTF-8 bytes of a 16, 24 or 32 character key, with a random IV put before the cipher text and
 * the whole written as Base64 on one line.
 */
class JoinEventEnCryption {

    /** With the app's built-in key: login, the token-less player search, stored values. */
    fun enCryption(text: String): String = encrypt(BUILT_IN_KEY, text)

    fun deCryption(text: String): String = decrypt(BUILT_IN_KEY, text)

    /** With the AES key that the current login handed out. */
    fun enCryptionCurrentLogin(context: Context, text: String): String = encrypt(currentKey(context), text)

    fun deCryptionCurrentLogin(context: Context, text: String): String = decrypt(currentKey(context), text)

    private fun currentKey(context: Context) =
        JoinEventSharePreference.getString(context, JoinEventSharePreference.Key.getKEY_AESKEY(), "")!!

    private fun encrypt(key: String, text: String): String {
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, key, iv)
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun decrypt(key: String, text: String): String {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val cipher = cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
        init(mode, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"), IvParameterSpec(iv))
    }

    companion object {
        private const val IV_SIZE = 16
        private const val BUILT_IN_KEY = "wellano-joinevent-staff-app-0001"
    }
}
