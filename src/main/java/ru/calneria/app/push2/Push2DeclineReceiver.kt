/*
 * Handles the decline action of an incoming-call notification: it reads the call id from the
 * broadcast and rejects that call on a background coroutine.
 */
package ru.calneria.app.push2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.calneria.app.util.DebugLog

class Push2DeclineReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callId = intent.getStringExtra("call_id") ?: return
        if (callId.isEmpty()) return
        DebugLog.add("Push2Decline", "decline tapped call=$callId")
        // goAsync keeps the broadcast alive after onReceive returns, and finally releases it even
        // when the reject throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { Push2OneShot.reject(context, callId) }
            catch (e: Exception) { DebugLog.add("Push2Decline", "rejectCall failed: ${e.message}") }
            finally { pending.finish() }
        }
    }
}
