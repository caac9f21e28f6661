package ru.calneria.app.ui.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.service.NotificationHelper
import ru.calneria.app.util.DebugLog

/**
 * Actions from the INCOMING CALL notification.
 *
 * This receiver handles ONLY decline.
 */
class CallActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DECLINE = "ru.calneria.app.CALL_DECLINE"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without call_id is ignored entirely, including the ringtone.
        val callId = intent.getStringExtra("call_id") ?: return

        when (intent.action) {
            /**
             * Decline the incoming call from the notification.
             *
             * Sound + notification go away first, then the reject API is
             * called and the call state in CallRouter is reset. goAsync
             * completes only when done.
             */
            ACTION_DECLINE -> {
                // Only the first 8 characters of the call id are logged.
                DebugLog.add(
                    "CALL",
                    "decline from notification (call_id=${callId.take(8)}…)"
                )
                // 1) INSTANT feedback first — so the ring stops with no delay.
                try {
                    CallRingtone.obtain(context).stop()
                } catch (_: Exception) {
                }
                try {
                    NotificationHelper(context).cancelCallNotification()
                } catch (_: Exception) {
                }
                // goAsync keeps the receiver alive after onReceive returns, until finish() is
                // called.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // 2) Backend reject (best-effort, swallowed errors).
                        try {
                            // A failed reject is only logged; the local state is reset anyway.
                            ApiEndpoints.rejectCall(callId)
                        } catch (e: Exception) {
                            DebugLog.add("CALL", "reject API failed: ${e.message}")
                        }
                    } finally {
                        // 3) State reset in CallRouter.
                        try {
                            CallRouter.consumed()
                        } catch (_: Exception) {
                        }
                        // finish() sits in finally, so it runs even if consumed() or the API call
                        // throws.
                        pending.finish()
                    }
                }
            }
        }
    }
}
