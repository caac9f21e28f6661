/*
 * Handles the headless call-accept broadcast: after checking the action and call id, it opens
 * CallProtectActivity when CallProtection is enabled, and otherwise starts CallForegroundService
 * with an accept action, passing the call id and caller name either way.
 */
package ru.calneria.app.ui.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.util.DebugLog

class HeadlessCallAcceptReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action != ACTION_HEADLESS_ACCEPT) return

        val callId = intent.getStringExtra("call_id").orEmpty()
        val caller = intent.getStringExtra("caller_name") ?: "Звонок"
        DebugLog.add("HeadlessAccept", "received call=$callId caller=$caller")
        // The log entry above is written first, so a blank call id still leaves a trace, but
        // nothing is started.
        if (callId.isBlank()) return

        if (CallProtection.isEnabled(context)) {
            val protectIntent = Intent(context, CallProtectActivity::class.java).apply {
                // NEW_TASK is required because a receiver's context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("call_id", callId)
                putExtra("caller_name", caller)
            }
            try {
                context.startActivity(protectIntent)
            } catch (error: Exception) {
                DebugLog.add("HeadlessAccept", "start protect activity failed: ${error.message}")
            }
            // While protection is enabled, the service is never started from here.
            return
        }

        val serviceIntent = Intent(context, CallForegroundService::class.java).apply {
            action = "ru.calneria.app.action.ACCEPT_HEADLESS"
            putExtra("call_id", callId)
            putExtra("caller_name", caller)
        }

        try {
            // Exceptions are only logged, so a failed start ends the broadcast without the call
            // being accepted.
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (error: Exception) {
            DebugLog.add("HeadlessAccept", "startForegroundService failed: ${error.message}")
        }
    }

    companion object {
        const val ACTION_HEADLESS_ACCEPT = "ru.calneria.app.action.HEADLESS_CALL_ACCEPT"
    }
}
