package ru.calneria.app.navigation

import android.content.Context

import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.push2.Push2Manager
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog

/**
 * Прогрев транспорта при старте: TCP-подключение к хосту из [ApiClient.serverUrl]
 * на порт 9095 и bootstrap [Push2Manager]. Ошибки только логируются.
 *
 * @param context передаётся в [Push2Manager.bootstrap].
 */
suspend fun warmStart(context: Context) {
    // Адрес берём из ApiClient.serverUrl без схемы и порта.
    try {
        val graphHost = ApiClient.serverUrl
            .removePrefix("http://")
            .removePrefix("https://")
            .split(":").first()
        DebugLog.add("NAV", "warm-start: TCP connect to $graphHost:9095")
        TransportManager.connect(graphHost, 9095)
        // This is skipped when connect throws. Its own errors are also only logged.
        Push2Manager.bootstrap(context)
    } catch (e: Exception) {
        DebugLog.add("NAV", "warm-start TCP connect failed: ${e.message} (will rely on auto-reconnect)")
    }
}
