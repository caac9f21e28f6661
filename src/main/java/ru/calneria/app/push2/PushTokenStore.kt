package ru.calneria.app.push2

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.UUID
import ru.calneria.app.util.DeviceKeyStore

/**
 * Хранит долгоживущий push_token (64 hex) + device_id для Push2. Токен секретный,
 * не угадываемый (32 байта из SecureRandom).
 *
 * Токен хранится в SharedPreferences только в зашифрованном виде (см. DeviceKeyStore).
 * device_id — незначимый UUID устройства, хранится в обычных prefs.
 */
object PushTokenStore {

    private const val PREFS = "calneria_push2"
    private const val KEY_TOKEN = "push_token_enc"   // зашифрованный блоб (DeviceKeyStore)
    private const val KEY_DEVICE_ID = "device_id"

    /** Сколько байт в секретном токене (256 бит). */
    private const val TOKEN_BYTES = 32

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Возвращает push_token (64 hex). Генерирует при первом вызове, дальше — из
     * зашифрованного хранилища. Хранится в prefs, чтобы переживать перезапуск.
     */
    fun getOrCreateToken(ctx: Context): String {
        val p = prefs(ctx)
        // Null on first run or after clear().
        val existing = p.getString(KEY_TOKEN, null)
        if (existing != null) {
            // A null result or a length other than 64 falls through, and a fresh token overwrites
            // the stored blob.
            val dec = DeviceKeyStore.decryptToken(existing, ctx)
            // Валидируем длину: 64 символа. Повреждённый/чужой блоб → перегенерим чисто.
            if (dec != null && dec.length == 64) return dec
        }
        val bytes = ByteArray(TOKEN_BYTES).also { SecureRandom().nextBytes(it) }
        // 32 bytes × 2 hex digits = 64 chars. %02x pads and prints a negative byte unsigned, e.g.
        // -1 → "ff", 10 → "0a".
        val token = bytes.joinToString("") { "%02x".format(it) }
        val enc = DeviceKeyStore.encryptToken(token, ctx)
        // commit, не apply: синхронная запись на диск до возврата токена.
        p.edit().putString(KEY_TOKEN, enc).commit()
        return token
    }

    /** device_id — стабильный UUID устройства (для идентификации на сервере). */
    fun getOrCreateDeviceId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString(KEY_DEVICE_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            // Stored unencrypted and kept until clear().
            p.edit().putString(KEY_DEVICE_ID, id).commit()
        }
        return id
    }

    fun clear(ctx: Context) {
        // Removes both the token and device_id, so the next calls generate new values.
        prefs(ctx).edit().clear().commit()
    }
}
