/*
 * Wraps a token under a user PIN. enable derives an AES key from the PIN and a random salt with
 * PBKDF2, encrypts the token, and stores the salt, the encrypted blob, an enabled flag and an
 * attempts counter in private shared preferences. tryUnwrap derives the key again and either
 * returns the token or spends one attempt. disable drops the salt and blob and resets the counter,
 * while clear removes every key in the file. All writes use apply(), so they are asynchronous.
 */
package ru.calneria.app.util

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.ranges.coerceAtLeast

object PinProtection {

    private const val PREFS = "calneria_pin"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SALT = "salt_b64"
    private const val KEY_WRAPPED = "token_wrap_b64"
    private const val KEY_ATTEMPTS = "attempts_left"
    private const val MAX_ATTEMPTS = 5
    private const val PBKDF_ITERATIONS = 150_000

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * An unset counter reads as MAX_ATTEMPTS, so a fresh install or a cleared file starts with 5.
     */
    fun attemptsLeft(context: Context): Int =
        prefs(context).getInt(KEY_ATTEMPTS, MAX_ATTEMPTS)

    fun enable(context: Context, pin: String, token: String): Boolean {
        // Only the PIN's length is checked, not its characters.
        if (pin.length < 4) return false
        return try {
            // Each call makes a new salt, so re-enabling with the same PIN replaces the stored
            // blob with a different one and resets attempts to 5.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key  = deriveKey(pin, salt)
            val wrapped = aesEncrypt(token.toByteArray(Charsets.UTF_8), key)
            prefs(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_SALT,    Base64.encodeToString(salt,    Base64.NO_WRAP))
                .putString(KEY_WRAPPED, Base64.encodeToString(wrapped, Base64.NO_WRAP))
                .putInt(KEY_ATTEMPTS, MAX_ATTEMPTS)
                .apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    fun tryUnwrap(context: Context, pin: String): String? {
        if (!isEnabled(context)) return null
        val p = prefs(context)
        var attempts = p.getInt(KEY_ATTEMPTS, MAX_ATTEMPTS)
        // Once the counter reaches 0, every call returns null without trying the PIN, until
        // enable, disable or clear resets the counter.
        if (attempts <= 0) return null
        val saltB64 = p.getString(KEY_SALT, null) ?: return null
        val salt = Base64.decode(saltB64, Base64.NO_WRAP)
        val wrappedB64 = p.getString(KEY_WRAPPED, null) ?: return null
        val wrapped = Base64.decode(wrappedB64, Base64.NO_WRAP)
        return try {
            val key = deriveKey(pin, salt)
            val decrypted = aesDecrypt(wrapped, key)
            // A successful decryption restores the full count of attempts.
            p.edit().putInt(KEY_ATTEMPTS, MAX_ATTEMPTS).apply()
            String(decrypted, Charsets.UTF_8)
        } catch (_: Exception) {
            // A wrong PIN fails padding/decryption and costs one attempt.
            attempts -= 1
            // Starting from 5, the fifth consecutive wrong PIN stores 0, after which the early
            // return above blocks further tries.
            p.edit().putInt(KEY_ATTEMPTS, attempts.coerceAtLeast(0)).apply()
            null
        }
    }

    fun disable(context: Context) {
        prefs(context).edit()
            .putBoolean(KEY_ENABLED, false)
            .remove(KEY_SALT)
            .remove(KEY_WRAPPED)
            .putInt(KEY_ATTEMPTS, MAX_ATTEMPTS)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun deriveKey(pin: String, salt: ByteArray): SecretKeySpec {
        // Runs 150,000 PBKDF2-HMAC-SHA256 iterations to produce a 256-bit key, on the calling
        // thread, for every enable and every unwrap attempt.
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF_ITERATIONS, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val bytes = f.generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    private fun aesEncrypt(plain: ByteArray, key: SecretKeySpec): ByteArray {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val ct = cipher.doFinal(plain)
        // Returns the 16-byte IV followed by the ciphertext, the layout aesDecrypt splits apart.
        return iv + ct
    }

    private fun aesDecrypt(blob: ByteArray, key: SecretKeySpec): ByteArray {
        // A blob shorter than 16 bytes makes copyOfRange throw, and tryUnwrap counts that as a
        // failed attempt.
        val iv = blob.copyOfRange(0, 16)
        val ct = blob.copyOfRange(16, blob.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
        return cipher.doFinal(ct)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
