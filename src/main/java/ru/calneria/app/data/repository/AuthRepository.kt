/*
 * Keeps the signed-in session (token, user id, display name) and runs login, registration, token
 * checks and logout over the TCP transport. Every value is written twice: once into
 * EncryptedSharedPreferences and once, as DeviceKeyStore ciphertext, into a private plain
 * preferences file. Reads try the encrypted store first and fall back to the plain copy. Each
 * successful auth path connects the transport first, then stores the session and copies the token
 * and user id into TransportManager. It finishes with follow-up steps (blocked set, device
 * fingerprint, push registration, call preferences). Logout undoes this: it unregisters push,
 * sends the logout RPC, disconnects and clears both stores and the ApiClient token.
 */
package ru.calneria.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.api.LoginResponse
import ru.calneria.app.push.PushManager
import ru.calneria.app.push2.PushTokenStore
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.DeviceFingerprint
import ru.calneria.app.util.DeviceKeyStore

/**
 * Хранит session token + userId + displayName и выполняет аутентификацию
 * через TCP-транспорт (TransportManager).
 *
 * Хранилище двойное:
 *   1. EncryptedSharedPreferences (calneria_auth_encrypted) — AES256-GCM.
 *   2. Plain SharedPreferences (calneria_plain_auth) — fallback, значения
 *      шифруются через [DeviceKeyStore].
 *
 * Login/register сразу после получения токена вызывают [ApiClient.setSessionToken].
 */
class AuthRepository(private val context: Context) {

    /**
     * Key names for the two stores; the plain store uses its own names with an "_enc" suffix, so
     * clearing one store never touches the other's entries.
     */
    companion object {
        private const val TAG = "AuthRepository"

        // Primary (Android KeyStore-backed).
        private const val PREF_FILE             = "calneria_auth_encrypted"
        private const val KEY_TOKEN             = "session_token"
        private const val KEY_USER_ID           = "user_id"
        private const val KEY_DISPLAY_NAME      = "display_name"

        // Fallback (plain SharedPreferences, значения шифруются через DeviceKeyStore).
        private const val PLAIN_PREF_FILE       = "calneria_plain_auth"
        private const val KEY_TOKEN_PLAIN       = "session_token_enc"
        private const val KEY_USER_ID_PLAIN     = "user_id_enc"
        private const val KEY_DISPLAY_NAME_PLAIN = "display_name_enc"
    }

    /**
     * Built in the constructor together with encryptedPrefs, so a KeyStore or file error from the
     * security library is thrown when AuthRepository is created, outside the per-read and
     * per-write try blocks below.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Keys are encrypted with AES256-SIV and values with AES256-GCM. Reads and writes on this
     * object can still throw later, which is why every access below is wrapped in try.
     */
    private val encryptedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREF_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * MODE_PRIVATE file whose values are never plaintext: storeToken, storeUserId and
     * storeDisplayName put only DeviceKeyStore.encryptToken output here.
     */
    private val plainPrefs: SharedPreferences =
        context.getSharedPreferences(PLAIN_PREF_FILE, Context.MODE_PRIVATE)

    // ── Точка подключения ─────────────────────────────────────────────────────

    /** Извлекает host из ApiClient.serverUrl и подключает TransportManager к порту 9095. */
    private suspend fun connectTransport() {
        val host = ApiClient.serverUrl
            .removePrefix("http://")
            .removePrefix("https://")
            .split(":")
            .first()
        DebugLog.add("AUTH", "connecting TCP to $host:9095")
        // TransportManager.connect runs on the IO dispatcher so the network connect does not run
        // on the caller's thread.
        withContext(Dispatchers.IO) {
            TransportManager.connect(host, 9095)
        }
    }

    // ── Login ─────────────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): LoginResponse {
        // The transport must be connected before TransportManager.api is used, since the RPC
        // travels over this connection.
        connectTransport()
        val result = withContext(Dispatchers.IO) { TransportManager.api.login(email, password) }
        // A missing or JSON-null field becomes an empty string, and that empty string is what
        // saveSession then stores.
        val token = result["session_token"]?.jsonPrimitive?.contentOrNull ?: ""
        val uid   = result["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val name  = result["display_name"]?.jsonPrimitive?.contentOrNull ?: ""
        val parsed = LoginResponse(token = token, userId = uid, displayName = name)
        // saveSession writes both stores and hands the token to ApiClient before the in-memory
        // TransportManager fields are set.
        saveSession(parsed)
        TransportManager.savedToken = token
        TransportManager.savedUserId = uid
        DebugLog.add("AUTH", "login OK: userId=$uid")
        // Unlike the push steps below, this call and the fingerprint registration are not wrapped
        // in try, so an exception from them leaves login after the session has already been
        // stored.
        TransportManager.refreshBlockedSet()
        DeviceFingerprint.registerSilently(context)
        // Регистрация push; ошибка не прерывает вход.
        try { PushManager.registerAndStart(context) } catch (e: Exception) {
            DebugLog.add("AUTH", "push registerAndStart failed: ${e.message}")
        }
        // Push2 токен — ошибки только логируются, вход не прерывается.
        registerPush2Token()
        // Отправка текущих настроек звонка на сервер.
        pushCallPrefsToServer()
        return parsed
    }

    // ── Register ──────────────────────────────────────────────────────────────

    suspend fun register(email: String, password: String, displayName: String): LoginResponse {
        connectTransport()
        val result = withContext(Dispatchers.IO) {
            TransportManager.api.register(email, password, displayName)
        }
        val token = result["session_token"]?.jsonPrimitive?.contentOrNull ?: ""
        val uid   = result["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
        // If the server omits display_name, the name the user typed is kept, whereas login falls
        // back to an empty string.
        val name  = result["display_name"]?.jsonPrimitive?.contentOrNull ?: displayName
        val parsed = LoginResponse(token = token, userId = uid, displayName = name)
        // Same post-auth sequence as login: persist, copy into TransportManager, refresh the
        // blocked set, register the fingerprint, then the push and call-preference steps.
        saveSession(parsed)
        TransportManager.savedToken = token
        TransportManager.savedUserId = uid
        TransportManager.refreshBlockedSet()
        DeviceFingerprint.registerSilently(context)
        try { PushManager.registerAndStart(context) } catch (e: Exception) {
            DebugLog.add("AUTH", "push registerAndStart failed: ${e.message}")
        }
        // Push2 токен — ошибки только логируются, регистрация не прерывается.
        registerPush2Token()
        // Отправка текущих настроек звонка на сервер.
        pushCallPrefsToServer()
        return parsed
    }

    // ── Token authentication ──────────────────────────────────────────────────

    /**
     * Проверка сохранённого session token на сервере.
     * Сам токен на диске не перезаписывается.
     * Возвращает true если токен принят, false если токена нет или запрос не удался.
     */
    suspend fun tokenAuth(): Boolean {
        // With no stored token (or an undecryptable plain copy) this returns false without opening
        // a connection.
        val token = getSessionToken() ?: return false
        // Any exception from the connect, the RPC or the follow-up calls inside this block turns
        // into false; the stored token is never removed here.
        return try {
            connectTransport()
            val result = withContext(Dispatchers.IO) { TransportManager.api.tokenAuth(token) }
            val uid  = result["user_id"]?.jsonPrimitive?.contentOrNull
            val name = result["display_name"]?.jsonPrimitive?.contentOrNull
            // The user id and name are overwritten only when the server sends them; otherwise the
            // previously stored values stay.
            uid?.let { storeUserId(it) }
            name?.let { storeDisplayName(it) }
            ApiClient.setSessionToken(context, token)
            TransportManager.savedToken = token
            // Read back from storage, so this is the server's user id if one came back, or else
            // the one already saved.
            TransportManager.savedUserId = getUserId()
            DebugLog.add("AUTH", "tokenAuth OK")
            TransportManager.refreshBlockedSet()
            DeviceFingerprint.registerSilently(context)
            pushCallPrefsToServer()
            registerPush2Token()
            true
        } catch (e: Exception) {
            DebugLog.add("AUTH", "tokenAuth FAILED: ${e.message}")
            false
        }
    }

    // ── Logout ────────────────────────────────────────────────────────────────

    /**
     * Выполнение выхода: отзываем push, зовём logout-RPC, чистим все
     * хранилища. Каждый шаг в собственном try — если один упал,
     * следующие всё равно выполнятся.
     */
    fun logout() {
        // logout is not suspending; runBlocking blocks the calling thread until each remote call
        // finishes, and each failure is ignored.
        try { runBlocking { PushManager.unregisterAndStop(context) } } catch (_: Exception) {}
        // The logout RPC needs the live connection, so it runs before disconnect.
        try { runBlocking { TransportManager.api.logout() } } catch (_: Exception) {}
        TransportManager.disconnect()

        // Encrypted (primary)
        try {
            // apply() writes to disk asynchronously; removal of the three keys is queued even if
            // the later plain-store clear fails.
            encryptedPrefs.edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_DISPLAY_NAME)
                .apply()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "logout encrypted clear failed: ${e.message}")
        }
        // Plain (fallback)
        try {
            plainPrefs.edit()
                .remove(KEY_TOKEN_PLAIN)
                .remove(KEY_USER_ID_PLAIN)
                .remove(KEY_DISPLAY_NAME_PLAIN)
                .apply()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "logout plain clear failed: ${e.message}")
        }
        // Cleared last, so ApiClient holds no token once local storage has been emptied.
        ApiClient.setSessionToken(context, null)
    }

    // ── State ─────────────────────────────────────────────────────────────────

    fun isLoggedIn(): Boolean = getSessionToken() != null

    /**
     * Returns the encrypted-store token when present, otherwise the decrypted plain copy. It
     * returns null when neither store has a token or when the plain copy fails to decrypt.
     * isLoggedIn relies only on this local check.
     */
    fun getSessionToken(): String? {
        // Primary: encrypted
        val primary: String? = try {
            // A read exception is treated as "no value" so the plain fallback is still tried.
            encryptedPrefs.getString(KEY_TOKEN, null)
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted token read failed: ${e.message}")
            null
        }
        // Any non-null primary value wins, including an empty string, and the plain copy is then
        // not consulted.
        if (primary != null) {
            DebugLog.add("AUTH", "token read from encrypted (primary)")
            return primary
        }
        // Fallback: plain, расшифровка через DeviceKeyStore
        val enc = plainPrefs.getString(KEY_TOKEN_PLAIN, null)
        return if (enc == null) {
            DebugLog.add("AUTH", "no token: encrypted null, plain also empty")
            null
        } else {
            DebugLog.add("AUTH", "encrypted was null, trying plain fallback (len=${enc.length})")
            // decryptToken yields null when it cannot decrypt, which is reported to callers as
            // "not logged in".
            val decrypted = DeviceKeyStore.decryptToken(enc, context)
            if (decrypted != null) {
                DebugLog.add("AUTH", "session restored from plain fallback")
            } else {
                DebugLog.add("AUTH", "plain fallback decrypt failed (device key changed?)")
            }
            decrypted
        }
    }

    fun getUserId(): String {
        val primary: String? = try {
            encryptedPrefs.getString(KEY_USER_ID, null)
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted userId read failed: ${e.message}")
            null
        }
        // Unlike the token, an empty primary user id also triggers the fallback; with nothing
        // usable the result is "" rather than null.
        if (!primary.isNullOrEmpty()) return primary
        val enc = plainPrefs.getString(KEY_USER_ID_PLAIN, null) ?: return ""
        return DeviceKeyStore.decryptToken(enc, context) ?: ""
    }

    fun getDisplayName(): String {
        val primary: String? = try {
            encryptedPrefs.getString(KEY_DISPLAY_NAME, null)
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted displayName read failed: ${e.message}")
            null
        }
        // Same lookup as getUserId: an empty or unreadable primary value falls back to the plain
        // copy, and "" is returned when neither has one.
        if (!primary.isNullOrEmpty()) return primary
        val enc = plainPrefs.getString(KEY_DISPLAY_NAME_PLAIN, null) ?: return ""
        return DeviceKeyStore.decryptToken(enc, context) ?: ""
    }

    /**
     * Восстановление сессии. Возвращает true если авторизация прошла,
     * false если токена нет или проверка не удалась. Сохранённые креды
     * при неудаче не сбрасываются — следующая попытка сможет их использовать.
     */
    suspend fun restoreSession(): Boolean {
        // Returns false early when no token is stored, without connecting.
        if (getSessionToken() == null) return false
        // On failure nothing is cleared, so a later call retries with the same stored token.
        if (tokenAuth())               return true
        DebugLog.add("AUTH", "restoreSession FAILED — keeping credentials for next try")
        return false
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun saveSession(response: LoginResponse) {
        // Values are written before ApiClient receives the token, so a later read through
        // getSessionToken sees the same token ApiClient holds.
        storeToken(response.token)
        storeUserId(response.userId)
        storeDisplayName(response.displayName)
        ApiClient.setSessionToken(context, response.token)
    }

    /**
     * Primary: encrypted. Fallback: plain, шифрование через DeviceKeyStore.
     * Fallback пишется всегда, даже если запись в primary прошла успешно.
     */
    private fun storeToken(token: String) {
        try {
            // apply() is asynchronous, so only failures thrown while building the edit, such as
            // encryption errors, reach this catch.
            encryptedPrefs.edit().putString(KEY_TOKEN, token).apply()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted token write failed: ${e.message}")
        }
        try {
            val enc = DeviceKeyStore.encryptToken(token, context)
            // commit() writes synchronously, so the plain copy is on disk before storeToken
            // returns even if the process dies right after.
            plainPrefs.edit().putString(KEY_TOKEN_PLAIN, enc).commit()
            DebugLog.add("AUTH", "plain token written (len=${enc.length})")
        } catch (e: Exception) {
            DebugLog.add("AUTH", "plain fallback token write failed: ${e.message}")
        }
    }

    /**
     * Same two-store pattern as storeToken: encrypted write with apply(), then a
     * DeviceKeyStore-encrypted plain copy written with commit(); each failure is only logged.
     */
    private fun storeUserId(userId: String) {
        try {
            encryptedPrefs.edit().putString(KEY_USER_ID, userId).apply()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted userId write failed: ${e.message}")
        }
        try {
            val enc = DeviceKeyStore.encryptToken(userId, context)
            plainPrefs.edit().putString(KEY_USER_ID_PLAIN, enc).commit()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "plain fallback userId write failed: ${e.message}")
        }
    }

    /**
     * Отправляет текущие настройки звонка на сервер (set_call_prefs).
     * Ошибки не критичны и только логируются.
     */
    private suspend fun pushCallPrefsToServer() {
        try {
            // Loads the locally saved call settings and sends preset, bitrate, resolution, fps and
            // the raw-PCM flag in a single setCallPrefs call.
            val prefs = CallSettings.load(context)
            withContext(Dispatchers.IO) {
                TransportManager.api.setCallPrefs(
                    prefs.preset,
                    prefs.actualBitrateBps,
                    prefs.resolution,
                    prefs.fps,
                    prefs.preferRawPcm
                )
            }
            DebugLog.add("AUTH", "set_call_prefs pushed: preset=${prefs.preset} " +
                "cap=${prefs.actualBitrateBps} res=${prefs.resolution} fps=${prefs.fps} " +
                "preferRawPcm=${prefs.preferRawPcm}")
        } catch (e: Exception) {
            DebugLog.add("AUTH", "set_call_prefs push failed (non-critical): ${e.message}")
        }
    }

    /**
     * Регистрирует Push2-токен на сервере.
     * Ошибки только логируются и не прерывают вызывающий код.
     */
    private suspend fun registerPush2Token() {
        try {
            // The getOrCreate calls keep returning the same token and device id once created, so
            // repeated logins register the same pair again.
            val token    = PushTokenStore.getOrCreateToken(context)
            val deviceId = PushTokenStore.getOrCreateDeviceId(context)
            TransportManager.api.push2Register(deviceId, token)
            // Only the first 8 characters of the device id are logged.
            DebugLog.add("AUTH", "push2_register OK (deviceId=${deviceId.take(8)})")
        } catch (e: Exception) {
            DebugLog.add("AUTH", "push2_register failed: ${e.message}")
        }
    }

    /**
     * Same two-store write as storeUserId; tokenAuth also calls it when the server returns a
     * display name.
     */
    private fun storeDisplayName(displayName: String) {
        try {
            encryptedPrefs.edit().putString(KEY_DISPLAY_NAME, displayName).apply()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "encrypted displayName write failed: ${e.message}")
        }
        try {
            val enc = DeviceKeyStore.encryptToken(displayName, context)
            plainPrefs.edit().putString(KEY_DISPLAY_NAME_PLAIN, enc).commit()
        } catch (e: Exception) {
            DebugLog.add("AUTH", "plain fallback displayName write failed: ${e.message}")
        }
    }
}
