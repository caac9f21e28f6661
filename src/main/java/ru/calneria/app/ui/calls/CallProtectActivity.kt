package ru.calneria.app.ui.calls

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import ru.calneria.app.push2.Push2DeclineReceiver
import ru.calneria.app.service.CallForegroundService

/** Подтверждение звонка при включённой [CallProtection]: принять — headless-приём, отклонить — через push2. */
class CallProtectActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra("call_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: "Звонок"
        setContent {
            IncomingCallScreen(
                callId,
                callerName,
                {
                    ContextCompat.startForegroundService(this, Intent(this, CallForegroundService::class.java).apply {
                        action = CallForegroundService.ACTION_ACCEPT_HEADLESS
                        putExtra("call_id", callId)
                        putExtra("caller_name", callerName)
                    })
                    finish()
                },
                {
                    sendBroadcast(Intent(this, Push2DeclineReceiver::class.java).putExtra("call_id", callId))
                    finish()
                }
            )
        }
    }
}
