/*
 * Runs one push2 socket client per process and turns its wake messages into incoming-call
 * notifications. bootstrap registers the device with the server, then starts the wake service.
 * ensureRunning creates and starts the client once, makes sure the call channel exists and
 * collects its wakes into handleWake. A call wake posts a full-screen CallStyle notification whose
 * buttons lead to CallForegroundService or Push2DeclineReceiver; stop clears the client so the
 * next ensureRunning builds a new one.
 */
package ru.calneria.app.push2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.util.DebugLog

/**
 * Push2 client lifecycle + wake → full-screen incoming-call notification.
 */
object Push2Manager {
    private const val TAG = "Push2Mgr"
    private const val CALL_CHANNEL_ID = "push2_calls"

    /**
     * Volatile so current() sees the client that the synchronized methods set or clear, without
     * taking the lock.
     */
    @Volatile private var client: Push2WsClient? = null
    /**
     * SupervisorJob keeps one failed collector from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registers the device for push2 (failures are only logged), then starts
     * the wake service.
     */
    suspend fun bootstrap(context: Context) {
        val deviceId = PushTokenStore.getOrCreateDeviceId(context)
        val token = PushTokenStore.getOrCreateToken(context)
        try {
            TransportManager.api.push2Register(deviceId, token)
            DebugLog.add(TAG, "push2_register OK (deviceId=${deviceId.take(8)})")
        } catch (e: Exception) {
            DebugLog.add(TAG, "push2_register failed: ${e.message}")
        }
        Push2WakeService.start(context)
    }

    @Synchronized
    fun ensureRunning(context: Context, pushToken: String): Push2WsClient {
        val existing = client
        // Synchronized with stop, so concurrent callers share a single client; when one already
        // exists it is returned as is and the pushToken argument is ignored.
        if (existing != null) return existing

        val appCtx = context.applicationContext
        DebugLog.add(TAG, "starting push2 client (token=${pushToken.take(8)}...)")
        val c = Push2WsClient(appCtx, pushToken)
        client = c
        c.start()

        ensureChannel(appCtx)

        // The collector runs for as long as the wakes flow emits, handling each wake in turn.
        scope.launch {
            c.wakes.collect { wake -> handleWake(appCtx, wake) }
        }
        return c
    }

    fun current(): Push2WsClient? = client

    @Synchronized
    fun stop() {
        client?.stop()
        client = null
    }

    private fun handleWake(ctx: Context, wake: JSONObject) {
        when (wake.optString("kind")) {
            "call" -> {
                val callId = wake.optString("call_id")
                val callerName = wake.optString("caller_name", "Входящий звонок")
                // optString returns an empty string when call_id is missing, and such a wake is
                // dropped because the id keys every intent below.
                if (callId.isEmpty()) return
                DebugLog.add(TAG, "WAKE call=$callId caller=$callerName")
                showIncomingCall(ctx, callId, callerName)
            }
            "message" -> DebugLog.add(TAG, "WAKE message — TODO message notif")
            else -> DebugLog.add(TAG, "WAKE unknown kind=${wake.optString("kind")}")
        }
    }

    /**
     * Posts a CallStyle incoming-call notification with a full-screen intent,
     * then also starts the incoming-call activity directly.
     */
    private fun showIncomingCall(ctx: Context, callId: String, callerName: String) {
        val openIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            putExtra("call_id", callId); putExtra("caller_name", callerName)
        }
        // FLAG_IMMUTABLE is added only on API 31 and up, where a mutability flag must be set;
        // UPDATE_CURRENT refreshes the extras of a matching PendingIntent.
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_IMMUTABLE else 0)
        // The request code is the call id hash, so each call gets its own open intent; accept and
        // decline hash prefixed strings to stay apart from it.
        val openPi = PendingIntent.getActivity(ctx, callId.hashCode(), openIntent, piFlags)

        val caller = Person.Builder().setName(callerName).build()
        // forIncomingCall takes the decline intent before the answer intent, which is why
        // accept=false is built first.
        val notif = NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentTitle(callerName)
            .setContentText("Входящий звонок")
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    caller,
                    buildActionPi(ctx, callId, callerName, accept = false),
                    buildActionPi(ctx, callId, callerName, accept = true)
                )
            )
            .build()
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            // The fixed id means a new incoming call replaces any call notification still shown.
            nm.notify(CALL_NOTIF_ID, notif)
            DebugLog.add(TAG, "notif posted CallStyle.forIncomingCall")
        } catch (e: Exception) {
            DebugLog.add(TAG, "notif post failed: ${e.message}")
        }
        // The activity is also started directly, whether or not the full-screen intent fires; a
        // failure is only logged.
        try { ctx.startActivity(openIntent); DebugLog.add(TAG, "explicit startActivity issued") }
        catch (e: Exception) { DebugLog.add(TAG, "explicit startActivity failed: ${e.message}") }
    }

    /** Accept = headless accept via CallForegroundService. Decline = broadcast to Push2DeclineReceiver. */
    private fun buildActionPi(ctx: Context, callId: String, callerName: String, accept: Boolean): PendingIntent {
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_IMMUTABLE else 0)
        // Accept carries both extras to the service; decline sends only call_id, the one extra the
        // receiver reads.
        return if (accept) {
            val i = Intent(ctx, CallForegroundService::class.java).apply {
                action = "ru.calneria.app.action.ACCEPT_HEADLESS"
                putExtra("call_id", callId); putExtra("caller_name", callerName)
            }
            PendingIntent.getService(ctx, ("accept_$callId").hashCode(), i, piFlags)
        } else {
            val i = Intent(ctx, Push2DeclineReceiver::class.java).apply {
                putExtra("call_id", callId)
            }
            PendingIntent.getBroadcast(ctx, ("decline_$callId").hashCode(), i, piFlags)
        }
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        val ch = NotificationChannel(
            CALL_CHANNEL_ID,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // No sound or vibration, and Do Not Disturb may be bypassed; recreating an existing
            // channel id leaves user-changed settings in place.
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
        }
        nm.createNotificationChannel(ch)
    }

    private const val CALL_NOTIF_ID = 51
}
