/*
 * Reads and removes values kept in a private SharedPreferences file named after the application's
 * buildVariant. Each entry stores Base64 ciphertext and a Base64 GCM IV joined by a colon.
 * getSecureValue splits and decodes the entry and passes it to decryptValue, which fetches the AES
 * key of the same alias from the Android Keystore and decrypts it.
 */
package app.session

import android.content.Context
import android.util.Base64
import app.core.BaseApplication
import timber.log.Timber
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecurePrefs {
    @Throws(GeneralSecurityException::class, IOException::class)
    fun decryptValue(alias: String, dataBytes: ByteArray, spec: ByteArray): String? {
        // Sets a 128-bit authentication tag; spec is the IV saved alongside the ciphertext.
        val g = GCMParameterSpec(128, spec)
        val keystore = KeyStore.getInstance("AndroidKeyStore")
        keystore.load(null)
        var key: SecretKey? = null

        // A missing alias or an entry that is not a secret key leaves key null, so the method
        // returns null instead of throwing.
        when (val entry = keystore.getEntry(alias, null)) {
            is KeyStore.SecretKeyEntry -> key = entry.secretKey
            else -> {
                Timber.d("KeyStore.Entry for $alias is not a SecretKeyEntry: $entry")
            }
        }
        if (key != null) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, g)
            // Throws a GeneralSecurityException if the tag check fails, such as for altered data
            // or a wrong key.
            val decryptedData = cipher.doFinal(dataBytes)
            return String(decryptedData, StandardCharsets.UTF_8)
        }
        return null
    }

    fun getSecureValue(context: Context, alias: String): String? {
        val secureStore = context.getSharedPreferences(
            (context.applicationContext as BaseApplication).buildVariant, Context.MODE_PRIVATE)
        // With limit = 2 the split happens at the first colon only, so "a:b:c" gives "a" and
        // "b:c"; a value without a colon gives null.
        val encodedPair = secureStore.getString(alias, null)
            ?.split(":", limit = 2)
            ?.takeIf { it.size == 2 }
            ?.let { Pair(it[0], it[1]) }
        return encodedPair?.run {
            var foundValue: String? = null
            try {
                val dataBytes = Base64.decode(encodedPair.first, Base64.DEFAULT)
                val spec = Base64.decode(encodedPair.second, Base64.DEFAULT)
                foundValue = decryptValue(alias, dataBytes, spec)
            } catch (e: GeneralSecurityException) {
                Timber.d(e, "Could not decrypt item alias=%s", alias)
            } catch (e: IOException) {
                Timber.d(e, "Could not decrypt item alias=%s", alias)
            }
            return foundValue
        }
    }

    fun removeSecureValue(context: Context, alias: String) {
        val secureStore = context.getSharedPreferences(
            (context.applicationContext as BaseApplication).buildVariant, Context.MODE_PRIVATE)
        val editor = secureStore.edit()
        editor.remove(alias)
        editor.apply()
    }

}
