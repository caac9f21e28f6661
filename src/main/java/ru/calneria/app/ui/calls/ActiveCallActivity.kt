package ru.calneria.app.ui.calls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calneria.app.service.CallForegroundService

/**
 * Экран звонка, принятого без приложения (push2 → CallForegroundService): имя, состояние связи,
 * «открыть Василису» и «завершить». Данные берёт из [CallSession]; закрывается, когда звонок снят.
 */
class ActiveCallActivity : ComponentActivity() {

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra("call_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: "Звонок"
        setContent {
            val activeCallId by CallSession.activeCallId.collectAsState()
            LaunchedEffect(activeCallId) {
                if (activeCallId != callId) finish()
            }
            val status = CallSession.audioMgr?.reconnectStatus?.collectAsState()?.value
            Column(
                modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A2E)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
            ) {
                Text(callerName, color = Color.White, fontSize = 28.sp)
                Text(
                    when (status) {
                        ReconnectStatus.Reconnecting -> "Переподключение..."
                        ReconnectStatus.Lost -> "Связь потеряна"
                        else -> "Звонок"
                    },
                    color = Color.White.copy(alpha = 0.7f)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(
                        onClick = { openApp() },
                        content = `ComposableSingletons$ActiveCallActivityKt`.lambda_1 as @Composable () -> Unit
                    )
                    Button(
                        onClick = { endCall(callId) },
                        modifier = Modifier.size(72.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F)),
                        content = `ComposableSingletons$ActiveCallActivityKt`.lambda_2 as @Composable RowScope.() -> Unit
                    )
                }
            }
        }
    }

    private fun openApp() {
        try {
            startActivity(Intent(this, Class.forName("ru.calneria.app.MainActivity")))
        } catch (_: Exception) {
        }
    }

    private fun endCall(callId: String) {
        startService(Intent(this, CallForegroundService::class.java).apply {
            action = CallForegroundService.ACTION_END_HEADLESS
            putExtra("call_id", callId)
        })
    }

    companion object {
        fun newIntent(context: Context, callId: String, callerName: String): Intent =
            Intent(context, ActiveCallActivity::class.java).apply {
                // Запускается и из сервиса, поэтому своя задача.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("call_id", callId)
                putExtra("caller_name", callerName)
            }
    }
}
