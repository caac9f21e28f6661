/*
 * Turns push2 wake frames (JSON objects) into local call UI. handleWake switches on "kind": "call"
 * posts one CallStyle incoming-call notification and also starts IncomingCallActivity directly,
 * while "call_ended" and terminal "call_status" values cancel that notification and send
 * END_HEADLESS to CallForegroundService. Accept is routed to CallForegroundService as a service
 * PendingIntent, and decline to Push2DeclineReceiver as a broadcast. ensureChannel must run before
 * the first call notification; Push2WakeService calls it before it starts collecting wakes.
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

import org.json.JSONObject

import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.util.DebugLog

/**
 * UI dispatch из push2-wake.
 *   * posts full-screen incoming-call notification с Accept/Decline
 *   * explicit-launches IncomingCallActivity
 *   * call_ended / terminal call_status tear down the local call
 *   * message — stub today
 */
object Push2WakeUi {
    private const val TAG             = "Push2WakeUi"
    /**
     * Because the id is fixed, a second incoming call replaces the first notification, and
     * terminateCall cancels whatever call notification is showing regardless of its callId.
     */
    private const val CALL_NOTIF_ID   = 50                      // ONE incoming-call notif at a time
    private const val CALL_CHANNEL_ID = "push2_calls"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // High importance enables heads-up display; sound and vibration are turned off at the
        // channel level.
        val ch = NotificationChannel(
            CALL_CHANNEL_ID,
            "Входящие звонки",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
        }
        nm.createNotificationChannel(ch)
    }

    fun handleWake(ctx: Context, wake: JSONObject) {
        // optString returns "" for a missing key, so a frame without "kind" falls through to the
        // unknown-kind log.
        when (wake.optString("kind")) {
            "call" -> {
                val callId = wake.optString("call_id")
                // The fallback label is used only when caller_name is absent from the frame.
                val callerName = wake.optString("caller_name", "Входящий звонок")
                // A frame with no call_id produces no notification and no activity launch.
                if (callId.isEmpty()) return
                DebugLog.add(TAG, "WAKE call=$callId caller=$callerName")
                showIncomingCall(ctx, callId, callerName)
            }
            "message" -> {
                DebugLog.add(TAG, "WAKE message — TODO message notif")
                // здесь будет полноценный message handler — пока stub.
            }
            "call_ended" -> {
                val callId = wake.optString("call_id")
                DebugLog.add(TAG, "WAKE call_ended=$callId")
                terminateCall(ctx, callId)
            }
            "call_status" -> {
                val callId = wake.optString("call_id")
                val status = wake.optString("status")
                DebugLog.add(TAG, "WAKE call_status=$callId status=$status")
                // Terminal statuses → tear down OUR local call.
                if (status in listOf("rejected", "ended", "missed")) {
                    terminateCall(ctx, callId)
                }
            }
            else -> DebugLog.add(TAG, "WAKE unknown kind=${wake.optString("kind")}")
        }
    }

    /**
     * Tear down the local call for `callId` when the server tells us the call has terminated
     * remotely (kind=call_ended or call_status rejected/ended/missed).
     * Route через CallForegroundService END_HEADLESS с extra remote_terminated=true.
     */
    private fun terminateCall(ctx: Context, callId: String) {
        // An empty id means there is nothing to match, so the notification is left showing and the
        // service is not contacted.
        if (callId.isEmpty()) return
        // Always cancel the Notification first.
        try {
            // Cancelling by the fixed id removes the notification even if CallForegroundService
            // cannot be started afterwards.
            ctx.getSystemService(NotificationManager::class.java)!!.cancel(CALL_NOTIF_ID)
        } catch (_: Exception) {}
        // Best-effort.
        try {
            val si = Intent(ctx, CallForegroundService::class.java).apply {
                action = "ru.calneria.app.action.END_HEADLESS"
                putExtra("call_id", callId)
                putExtra("remote_terminated", true)
            }
            // A plain start: END_HEADLESS never calls startForeground, and this process already
            // runs the push2 foreground service.
            ctx.startService(si)
        } catch (e: Exception) {
            DebugLog.add(TAG, "terminateCall: startService failed: ${e.message}")
        }
    }

    private fun showIncomingCall(ctx: Context, callId: String, callerName: String) {
        // The same intent feeds both the PendingIntent and the direct startActivity below, so both
        // paths deliver identical extras.
        val fullScreenIntent = Intent(ctx, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            putExtra("call_id", callId)
            putExtra("caller_name", callerName)
            putExtra("via_push2", true)
        }
        // The request code callId.hashCode() gives each call its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same call id is woken again.
        // FLAG_IMMUTABLE is added from API 31, where a mutability flag is mandatory.
        val pi = PendingIntent.getActivity(
            ctx,
            callId.hashCode(),
            fullScreenIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            },
        )

        // CallStyle.forIncomingCall needs a Person for the caller; only the name is set.
        val caller = Person.Builder().setName(callerName).build()
        val acceptPi = buildActionPi(ctx, callId, callerName, accept = true)
        val declinePi = buildActionPi(ctx, callId, callerName, accept = false)

        // Ongoing keeps the user from swiping the notification away; it goes only when
        // terminateCall cancels CALL_NOTIF_ID or another component cancels it.
        val notif = NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentTitle(callerName)
            .setContentText("Входящий звонок")
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi),
            )
            .build()

        try {
            ctx.getSystemService(NotificationManager::class.java)!!.notify(CALL_NOTIF_ID, notif)
            DebugLog.add(TAG, "notif posted CallStyle.forIncomingCall")
        } catch (e: Exception) {
            DebugLog.add(TAG, "notif post failed: ${e.message}")
        }

        try {
            // The activity is started directly as well as through the full-screen intent; if this
            // throws, the posted notification remains as the only entry point.
            ctx.startActivity(fullScreenIntent)
            DebugLog.add(TAG, "explicit startActivity issued")
        } catch (e: Exception) {
            DebugLog.add(TAG, "explicit startActivity failed: ${e.message}")
        }
    }

    private fun buildActionPi(
        ctx: Context,
        callId: String,
        callerName: String,
        accept: Boolean,
    ): PendingIntent {
        // The flags follow the same rule as the full-screen PendingIntent in showIncomingCall.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return if (accept) {
            val i = Intent(ctx, CallForegroundService::class.java).apply {
                action = "ru.calneria.app.action.ACCEPT_HEADLESS"
                putExtra("call_id", callId)
                putExtra("caller_name", callerName)
            }
            // The prefixes separate the request codes for each call: for call id "42", accept uses
            // "accept_42".hashCode() and decline uses "decline_42".hashCode(), both apart from the
            // content intent's "42".hashCode().
            PendingIntent.getService(ctx, "accept_$callId".hashCode(), i, flags)
        } else {
            val i = Intent(ctx, Push2DeclineReceiver::class.java).apply {
                putExtra("call_id", callId)
            }
            PendingIntent.getBroadcast(ctx, "decline_$callId".hashCode(), i, flags)
        }
    }
}
