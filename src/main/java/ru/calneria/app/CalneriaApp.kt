/*
 * Runs the app-wide startup sequence each time a process of this application starts. It stores the
 * application context, initializes logging, the API client, the proxy, the alternative channel
 * store and fallback mode, then starts fallback peers and the media upload pipeline. The push wake
 * service starts only when the main-process check passes and a stored push token key exists. That
 * check compares the current process name with the package name, and an unknown name counts as
 * main.
 */
package ru.calneria.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.proxy.ProxyManager
import ru.calneria.app.push2.Push2WakeService
import ru.calneria.app.transport.AltChannelStore
import ru.calneria.app.transport.FallbackMode
import ru.calneria.app.transport.FallbackPeers
import ru.calneria.app.transport.MediaUploadPipeline
import ru.calneria.app.util.DebugLog

class CalneriaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Written before any init call; the setter is private, so this is the only assignment.
        appContext = applicationContext
        // Initialized before the other steps because later steps log through DebugLog.
        DebugLog.init(this)
        ApiClient.init(this)
        ProxyManager.init(this)
        AltChannelStore.init(this)
        FallbackMode.init(this)
        FallbackPeers.start()
        MediaUploadPipeline.start()
        // Сервис push2 поднимается только в основном процессе и только при сохранённом токене.
        if (isMainProcess()) {
            try {
                // Only the presence of the key is checked, not its value.
                if (getSharedPreferences("calneria_push2", MODE_PRIVATE).contains("push_token_enc")) {
                    Push2WakeService.start(this)
                    DebugLog.add("App", "Push2WakeService started from main process")
                }
            } catch (e: Exception) {
                DebugLog.add("App", "Push2WakeService start failed: " + e.message)
            }
        }
    }

    /**
     * Текущий процесс — основной процесс приложения (или имя процесса определить не удалось).
     * Имя процесса берётся через Application.getProcessName() (API 28+)
     * или ActivityManager.getRunningAppProcesses().
     */
    private fun isMainProcess(): Boolean {
        val pname = currentProcessName()
        // An empty name means the lookup failed, and that case is treated as the main process.
        return pname == packageName || pname.isEmpty()
    }

    private fun currentProcessName(): String {
        return try {
            // API 28+ asks the platform directly; older versions scan running processes for this
            // pid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName() ?: ""
            } else {
                @Suppress("DEPRECATION")
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                @Suppress("DEPRECATION")
                val self = am.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }
                self?.processName ?: ""
            }
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            ""
        }
    }

    companion object {
        /**
         * Volatile makes a write from onCreate visible to readers on other threads.
         */
        @Volatile
        var appContext: Context? = null
            private set
    }
}
