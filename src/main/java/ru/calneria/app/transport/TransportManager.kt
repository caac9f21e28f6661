/*
 * Keeps one process-wide TCP transport with its API wrapper, the session token and user ID, and a
 * Compose-observable set of blocked user IDs. connect runs under a mutex. It returns early when
 * already connected, waits out an automatic reconnect, and only otherwise records the host and
 * opens a new connection. refreshBlockedSet rebuilds blockedSet from the blacklist fetched through
 * api. disconnect clears the session fields before closing the transport.
 */
package ru.calneria.app.transport

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import java.util.Collections
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.util.DebugLog

/** Единый транспорт для всего приложения */
object TransportManager {
    val transport = TcpTransport()
    /**
     * api wraps the same transport instance, so both use one connection.
     */
    val api = TransportApi(transport)

    /**
     * A second concurrent connect caller waits here, then usually sees isConnected and returns.
     */
    private val connectMutex = Mutex()

    /**
     * Volatile so writes from one coroutine thread are seen by others; disconnect resets both
     * fields to null.
     */
    @Volatile
    var savedToken: String? = null
    @Volatile
    var savedUserId: String? = null

    /** Хост последнего подключения */
    @Volatile
    var host: String = "chat-server.example"
        /**
         * Only connect sets this, just before transport.connect, so it holds the attempted host
         * even if that attempt throws.
         */
        private set

    /** События сервера (кадры с msg_type "event"). */
    val serverEvents get() = transport.events

    /**
     * Старт при запуске приложения: подключение к хосту из [ApiClient.serverUrl] на порт 9095 и
     * восстановление сохранённой сессии (token_auth). Ошибки только логируются.
     */
    suspend fun start(context: Context) {
        // The Boolean result of restoreSession is dropped here.
        AuthRepository(context).restoreSession()
    }

    /** ID заблокированных пользователей; экран, читающий набор, перерисовывается при его изменении */
    val blockedSet: MutableSet<String> = Collections.newSetFromMap(mutableStateMapOf())

    /**
     * For example, [{"user_id":"7"},{"user_id":""},{}] leaves {"7"}, because blank IDs and entries
     * without user_id are skipped. Every Throwable is swallowed, so a failed getBlacklist keeps
     * the previous set.
     */
    suspend fun refreshBlockedSet() {
        try {
            val data = api.getBlacklist()
            blockedSet.clear()
            // The set is already cleared, so a missing or non-array "blocked" leaves it empty.
            val arr = data["blocked"] as? JsonArray ?: return
            for (item in arr) {
                val bid = (item as? JsonObject)?.get("user_id")?.let {
                    (it as? JsonPrimitive)?.content
                } ?: continue
                if (bid.isNotBlank()) blockedSet.add(bid)
            }
        } catch (_: Throwable) {}
    }

    suspend fun connect(host: String, port: Int = 9095) {
        connectMutex.withLock {
            if (transport.isConnected()) {
                DebugLog.add("MGR", "already connected, skip")
                return
            }
            // At most 150 polls of 200 ms. If the reconnect times out or ends without a
            // connection, control falls through to a fresh connect.
            if (transport.isReconnecting) {
                DebugLog.add("MGR", "autoReconnect in progress, waiting")
                var waited = 0
                // Ждём завершения автопереподключения не дольше 30 секунд
                while (transport.isReconnecting && waited < 30000) {
                    delay(200)
                    waited += 200
                }
                if (transport.isConnected()) {
                    DebugLog.add("MGR", "reused connection from autoReconnect")
                    return
                }
            }
            // Qualified because the parameter shadows the property.
            TransportManager.host = host
            DebugLog.add("MGR", "connecting to $host:$port")
            transport.connect(host, port)
            // Reached only if transport.connect returns normally. An exception propagates to the
            // caller, and withLock still releases the mutex.
            DebugLog.add("MGR", "connected OK")
        }
    }

    fun isConnected() = transport.isConnected()

    fun disconnect() {
        DebugLog.add("MGR", "disconnect, clearing token")
        savedToken = null
        savedUserId = null
        transport.disconnect()
    }
}
