/*
 * Keeps a foreground service with one WebSocket open to the push server for the current topic, and
 * turns incoming JSON payloads into message or call notifications. onStartCommand stores the topic
 * and host and calls connect, which replaces any previous socket. The listener's onFailure, also
 * reached from onClosing, schedules connect again with exponential backoff on the main looper.
 * onCreate takes a partial wake lock, and a runnable that reposts itself renews it before it times
 * out. onDestroy cancels the socket, stops that runnable and releases the lock.
 */
package ru.calneria.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import ru.calneria.app.service.NotificationHelper
import ru.calneria.app.ui.settings.NotificationSettings

/**
 * Push через WebSocket (topic + wss).
 */
class PushService : Service() {

    private var webSocket: WebSocket? = null
    private var topic: String = ""
    private var host: String = ""
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Built lazily on the first connect. A read timeout of 0 turns the read timeout off, so an
     * idle socket is not dropped for silence. The ping interval makes OkHttp send pings and fail
     * the socket when no pong comes back, which leads into onFailure.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Counts failures since the last successful open. onOpen resets it, and onFailure uses it as
     * the backoff exponent.
     */
    private var reconnectAttempts = 0
    private val wakeLockRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Releases the lock, acquires it again with a fresh timeout, then reposts itself, so renewal
     * continues until onDestroy removes the callback. A failed refresh is only logged, and the
     * next one is still scheduled.
     */
    private val wakeLockRefreshRunnable = object : Runnable {
        override fun run() {
            wakeLock?.let {
                try {
                    if (it.isHeld) it.release()
                    it.acquire(WAKELOCK_TIMEOUT_MS)
                } catch (e: Exception) {
                    Log.w(TAG, "wakelock refresh failed: ${e.message}")
                }
            }
            wakeLockRefreshHandler.postDelayed(this, WAKELOCK_REFRESH_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Android expects a started foreground service to call startForeground soon after
        // starting. It therefore runs here, before any topic is known, and after the channel
        // exists.
        startForeground(FOREGROUND_ID, buildNotification())
        acquireWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val t = intent?.getStringExtra(EXTRA_TOPIC) ?: ""
        val h = intent?.getStringExtra(EXTRA_HOST) ?: ""
        // A missing extra ends the service here. So does a null intent, which a sticky restart may
        // deliver.
        if (t.isEmpty() || h.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeat start with the same topic and host while a socket exists keeps the current
        // connection instead of reconnecting.
        if (t == topic && h == host && webSocket != null) return START_STICKY
        topic = t
        host = h
        connect()
        return START_STICKY
    }

    private fun connect() {
        // Cancelling the old socket first keeps only one connection open. The new socket replaces
        // the field, which is what the retry check in onFailure compares against.
        webSocket?.cancel()

        val wsUrl = "wss://push.example/up/ws/$topic"

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Only the first 8 characters of the topic are logged.
        Log.i(TAG, "WS connecting (wss) → push.example topic=${topic.take(8)}…")

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, resp: Response) {
                reconnectAttempts = 0
                Log.i(TAG, "WS open")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handlePayload(text)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                handlePayload(bytes.utf8())
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WS closing: $code $reason")
                // Echoing the close completes the handshake. A clean close from the server is
                // passed on to onFailure, so it schedules a reconnect with the same backoff.
                ws.close(code, reason)
                onFailure(ws, java.io.IOException("closed: $code"), null)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // The delay doubles with each attempt and is capped. Attempts 0, 1, 2, 3 and 4
                // give 1, 2, 4, 8 and 16 seconds. From attempt 5 on, the shift stays at 5, giving
                // 32 seconds, which minOf lowers to 30 seconds.
                val delay = minOf(30_000L, 1_000L * (1L shl minOf(reconnectAttempts, 5)))
                reconnectAttempts += 1
                Log.w(TAG, "WS failure: ${t.message}, reconnect in ${delay}ms")
                // Listener callbacks run on OkHttp's threads, so the retry is posted to the main
                // looper and connect runs there.
                Handler(mainLooper).postDelayed({
                    // onDestroy sets webSocket to null, so a retry still pending after destroy
                    // does nothing, and neither does one for a socket already replaced.
                    if (webSocket === ws) connect()
                }, delay)
            }
        })
    }

    /**
     * Dispatches on the type field. A missing type reads as an empty string and falls into the
     * unknown branch. Malformed JSON is logged by exception class only, so payload content does
     * not reach the log.
     */
    private fun handlePayload(raw: String) {
        try {
            val j = JSONObject(raw)
            val type = j.optString("type")
            when (type) {
                "new_message" -> showMessageNotif(j)
                "incoming_call" -> showCallNotif(j)
                else -> Log.d(TAG, "unknown push type=$type")
            }
        } catch (e: Exception) {
            Log.w(TAG, "bad payload: ${e.javaClass.simpleName}")
        }
    }

    private fun showMessageNotif(j: JSONObject) {
        val chatId = j.optString("chat_id", "")
        // An absent or empty chat_type is treated as a direct chat, both for the settings check
        // and for the notification.
        val chatType = j.optString("chat_type", "").ifEmpty { "direct" }
        // Проверяем настройки уведомлений для этого типа чата
        val settings = NotificationSettings.load(this)
        if (!settings.shouldShow(chatType)) {
            Log.d(TAG, "push suppressed by settings (chat_type=$chatType)")
            return
        }
        val helper = NotificationHelper(this)
        helper.createNotificationChannel()
        // Only chat_id and chat_type come from the payload. The title and text are fixed strings.
        helper.showMessageNotification(
            chatName = "Василиса",
            senderName = "",
            text = "Новое сообщение в Василисе",
            chatId = chatId,
            chatType = chatType
        )
        Log.d(TAG, "push notif shown (chat_id=${chatId.take(8)}…, chat_type=$chatType)")
    }

    /**
     * Incoming calls are not filtered by NotificationSettings. An absent call_id is passed on as
     * an empty string.
     */
    private fun showCallNotif(j: JSONObject) {
        val helper = NotificationHelper(this)
        helper.createNotificationChannel()
        val callId = j.optString("call_id", "")
        helper.showCallNotification(
            callId = callId,
            callerName = "Входящий звонок",
        )
        Log.d(TAG, "push call notif shown (call_id=${callId.take(8)}…)")
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        try {
            // Deleting the older channel id on every create removes it from the system settings.
            // Failures are ignored.
            nm.deleteNotificationChannel(CHANNEL_ID_LEGACY)
        } catch (_: Exception) {
        }
        // Android does not let an app change an existing channel's importance or sound, so the
        // channel is created only when it is missing.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Push-канал",
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = "Постоянное соединение для доставки уведомлений"
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_SECRET
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // Minimum priority, silent, and secret on the lock screen, so the ongoing notification the
        // foreground service requires stays unobtrusive.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Василиса")
            .setContentText("Василиса работает в фоне")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calneria::PushLock")
        // The 10-minute timeout bounds how long the lock can stay held if the refreshes stop.
        wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
        scheduleWakeLockRefresh()
    }

    private fun scheduleWakeLockRefresh() {
        // Removing the callback first keeps at most one refresh pending, even if this is called
        // again.
        wakeLockRefreshHandler.removeCallbacks(wakeLockRefreshRunnable)
        wakeLockRefreshHandler.postDelayed(wakeLockRefreshRunnable, WAKELOCK_REFRESH_INTERVAL_MS)
    }

    override fun onDestroy() {
        webSocket?.cancel()
        webSocket = null
        // Removing the refresh callback before releasing the lock keeps the runnable from
        // acquiring it again afterwards.
        wakeLockRefreshHandler.removeCallbacks(wakeLockRefreshRunnable)
        wakeLock?.let { if (it.isHeld) it.release() }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TOPIC = "topic"
        const val EXTRA_HOST = "host"
        private const val CHANNEL_ID = "calneria_push_listener_v2"
        private const val CHANNEL_ID_LEGACY = "calneria_push_listener"
        private const val FOREGROUND_ID = 77
        private const val TAG = "PushService"
        private const val PING_INTERVAL_MS = 50_000L
        private const val WAKELOCK_TIMEOUT_MS = 10 * 60 * 1000L
        /**
         * Refreshing every 8 minutes against the 10-minute timeout renews the lock two minutes
         * before it would lapse.
         */
        private const val WAKELOCK_REFRESH_INTERVAL_MS = 8 * 60 * 1000L

        /** Несмотря на название, только останавливает сервис. */
        fun startIfTopicSaved(context: Context) {
            try {
                context.stopService(Intent(context, PushService::class.java))
            } catch (_: Exception) {
            }
        }

        /**
         * Errors from stopService are swallowed, so callers need no handling of their own.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, PushService::class.java))
            } catch (_: Exception) {
            }
        }
    }
}
