/*
 * Keeps a foreground service alive that runs a push2 websocket client and hands every wake frame
 * to Push2WakeUi. onCreate creates the minimal channel, promotes the service to foreground, takes
 * a partial wakelock, then bootstraps the client with a token from PushTokenStore. A coroutine on
 * the service scope collects the client's wakes flow. onDestroy undoes this in reverse order. The
 * companion start launches the service through startForegroundService, so onCreate has to reach
 * startForeground promptly.
 */
package ru.calneria.app.push2

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.calneria.app.util.DebugLog

/**
 * Держит push2-канал.
 *
 * Поведение:
 *   - берём (или генерим) push_token через PushTokenStore.
 *   - стартуем Push2WsClient → он слушает wakes.
 *   - КАЖДЫЙ wake → dispatcher в `Push2WakeUi.handleWake(ctx, frame)`:
 *       kind=call        → posts incoming-call notif + launch full-screen intent
 *       kind=message     → только лог (TODO: полноценный message handler)
 *       kind=call_ended  → завершение звонка с тем же call_id
 *       kind=call_status → завершение звонка при rejected/ended/missed
 *   - foreground service-уведомление в шторке ("Василиса: связь активна")
 *     и partial wakelock.
 */
class Push2WakeService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope; the scope
     * lives until onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var client: Push2WsClient? = null
    private var wakesJob: Job? = null
    /**
     * Stays null if PowerManager is unavailable or acquisition threw, which turns releaseWakelock
     * into a no-op.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        DebugLog.add(TAG, "Service onCreate (process=${currentProcessName()})")
        // The channel has to exist before startForeground posts a notification on it, so this call
        // precedes startForegroundCompat.
        ensureFgChannel()
        startForegroundCompat()
        acquireWakelock()
        bootstrap()
    }

    /**
     * All setup happens once in onCreate, so repeated start requests only return the restart
     * policy and never create a second client.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // STICKY: если система убьёт процесс — сервис перезапустится.
        return START_STICKY
    }

    override fun onDestroy() {
        DebugLog.add(TAG, "Service onDestroy")
        // The collector is cancelled before the client stops, and the scope is cancelled last so
        // any remaining child coroutines also end.
        wakesJob?.cancel()
        client?.stop()
        client = null
        releaseWakelock()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * PARTIAL_WAKE_LOCK держит CPU бодрым, чтобы WS-коннект не дох;
     * снимаем на onDestroy. Без таймаута — push2 канал должен жить всегда.
     */
    private fun acquireWakelock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "$TAG_APP:push2-wake",
            ).apply {
                // With reference counting off, the single release in releaseWakelock frees the
                // lock no matter how many times it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            DebugLog.add(TAG, "wakelock acquire failed: ${e.message}")
        }
    }

    private fun releaseWakelock() {
        try {
            // The isHeld check avoids releasing a lock that is not held, and any exception is
            // swallowed so teardown continues.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    /**
     * Used only for the onCreate log line and returns "?" when the name cannot be found.
     */
    private fun currentProcessName(): String {
        return try {
            // API 28+ exposes the name directly; older versions scan the running processes for
            // this pid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val myPid = android.os.Process.myPid()
                am.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName ?: "?"
            }
        } catch (_: Exception) {
            "?"
        }
    }

    private fun bootstrap() {
        val token = PushTokenStore.getOrCreateToken(this)
        // Only the first 8 characters of the token go to the log.
        DebugLog.add(TAG, "starting push2 client (token=${token.take(8)}...)")

        val c = Push2WsClient(applicationContext, token)
        client = c
        c.start()
        // The call channel is created before the collector starts, because handleWake may post to
        // it on the very first frame.
        Push2WakeUi.ensureChannel(this)
        // Cancelling any earlier collector means a repeated bootstrap never leaves two collectors
        // dispatching the same frames.
        wakesJob?.cancel()
        wakesJob = scope.launch {
            c.wakes.collect { frame ->
                Push2WakeUi.handleWake(applicationContext, frame)
            }
        }
    }

    private fun startForegroundCompat() {
        val notif = NotificationCompat.Builder(this, FG_CHANNEL)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Василиса")
            .setContentText("Связь активна")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setGroup(NOTIF_GROUP)
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the type argument must match a foregroundServiceType declared for
                // the service in the manifest.
                startForeground(FG_NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(FG_NOTIF_ID, notif)
            }
        } catch (e: Exception) {
            // A failure is only logged, and the service keeps running without foreground status.
            DebugLog.add(TAG, "startForeground failed: ${e.message}")
        }
    }

    private fun ensureFgChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // IMPORTANCE_MIN — минимальная заметность уведомления.
        val ch = NotificationChannel(
            FG_CHANNEL,
            "push2 канал",
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        nm.createNotificationChannel(ch)
    }

    companion object {
        private const val TAG = "Push2Wake"
        private const val TAG_APP = "calneria"
        private const val FG_CHANNEL = "calneria_push2_fg"
        /**
         * Differs from CALL_NOTIF_ID 50 in Push2WakeUi, so the status notification and the call
         * notification never replace each other.
         */
        private const val FG_NOTIF_ID = 78
        private const val NOTIF_GROUP = "calneria_bg"

        /**
         * Errors from starting the service, such as a platform refusal, are logged instead of
         * propagated to the caller.
         */
        fun start(context: Context) {
            val intent = Intent(context, Push2WakeService::class.java)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                DebugLog.add(TAG, "start failed: ${e.message}")
            }
        }
    }
}
