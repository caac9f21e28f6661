/*
 * Builds a per-installation AES key and a hex identifier from the device's ANDROID_ID joined with
 * a random UUID kept in private shared preferences, and uses that key to encrypt and decrypt token
 * strings. generateDeviceKey and getDeviceUid hash the same concatenated string with SHA-256.
 * encryptToken and decryptToken rebuild the key on every call instead of caching it. Ciphertexts
 * stay readable only while both the stored UUID and ANDROID_ID stay unchanged, so clearing the
 * preferences file makes earlier tokens undecryptable.
 */
package ru.calneria.app.util

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DeviceKeyStore {

    private const val AES_TRANSFORM = "AES/CBC/PKCS7Padding"
    private const val IV_SIZE = 16
    private const val DEVICE_PREFS = "calneria_device"
    private const val KEY_INSTALLATION_UUID = "installation_uuid"

    /**
     * SHA-256 yields 32 bytes, so the returned key is an AES-256 key. The same inputs always give
     * the same key, which is what lets decryptToken reverse encryptToken across calls and process
     * restarts.
     */
    fun generateDeviceKey(context: Context): SecretKey {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        // The two parts are joined with no separator, so only their concatenation matters to the
        // digest.
        val rawKey = "$androidId${getOrCreateInstallationUuid(context)}"
        val keyBytes = MessageDigest.getInstance("SHA-256")
            .digest(rawKey.toByteArray(Charsets.UTF_8))
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * Each of the 32 digest bytes becomes two hex characters, giving a 64-character lowercase
     * string.
     */
    fun getDeviceUid(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty()
        val rawUid = "$androidId${getOrCreateInstallationUuid(context)}"
        return MessageDigest.getInstance("SHA-256")
            .digest(rawUid.toByteArray(Charsets.UTF_8))
            .toHex()
    }

    // Output is Base64 of the IV followed by the ciphertext.
    fun encryptToken(token: String, context: Context): String {
        val key = generateDeviceKey(context)
        // A fresh random IV per call means encrypting the same token twice gives different
        // outputs.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(AES_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        // The layout is 16 IV bytes followed by the ciphertext, and decryptToken splits at the
        // same offset. For example, a 10-byte token pads to one 16-byte block, giving 32 bytes and
        // a 44-character Base64 string.
        val result = ByteArray(iv.size + encrypted.size)
        System.arraycopy(iv, 0, result, 0, iv.size)
        System.arraycopy(encrypted, 0, result, iv.size, encrypted.size)
        return Base64.encodeToString(result, Base64.NO_WRAP)
    }

    /**
     * Returns null for malformed Base64, input too short to hold an IV, a different key or bad
     * padding, because the catch turns every exception into null.
     */
    fun decryptToken(encrypted: String, context: Context): String? = try {
        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        // A blob of exactly 16 bytes holds an IV but no ciphertext, so it is rejected before the
        // cipher is set up.
        if (bytes.size <= IV_SIZE) {
            null
        } else {
            val iv = bytes.copyOfRange(0, IV_SIZE)
            val payload = bytes.copyOfRange(IV_SIZE, bytes.size)
            val key = generateDeviceKey(context)
            val cipher = Cipher.getInstance(AES_TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            String(cipher.doFinal(payload), Charsets.UTF_8)
        }
    } catch (_: Exception) {
        null
    }

    private fun getOrCreateInstallationUuid(context: Context): String {
        val prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE)
        // The UUID is created on first use only. commit() writes it synchronously, so later calls
        // read back the same value.
        return prefs.getString(KEY_INSTALLATION_UUID, null) ?: UUID.randomUUID().toString().also { uuid ->
            prefs.edit().putString(KEY_INSTALLATION_UUID, uuid).commit()
        }
    }

    /**
     * The 0xff mask turns negative bytes into 0..255 before formatting, so -1 becomes "ff" rather
     * than a sign-extended value.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
