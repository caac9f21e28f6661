/*
 * Shows a full-screen incoming-call prompt that can appear over the lock screen, plays a ringtone
 * and routes the user's answer. onCreate reads call_id, caller_name and via_push2 from the intent,
 * drops repeats through the companion's shouldShow, then either forwards straight to MainActivity
 * when auto_action is "accept" or renders IncomingCallScreen. On accept, the push2 path starts
 * CallForegroundService with a headless action, and the other path opens MainActivity with accept
 * extras. On reject, the screen first sends the server reject request, and the push2 path also
 * broadcasts to Push2DeclineReceiver.
 */
package ru.calneria.app.ui.calls

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.push2.Push2DeclineReceiver
import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.util.DebugLog

class IncomingCallActivity : ComponentActivity() {
    /**
     * Created on first access; in the early-return paths of onCreate that first access is the
     * stop() call in onDestroy.
     */
    internal val ringtone by lazy { CallRingtone.obtain(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 27 and above the activity methods are used; only the older branch also adds
        // FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // The null callback means the result of the keyguard dismissal is not observed.
            km.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        // A missing id becomes empty, and the duplicate check below is skipped for empty ids, so
        // such intents always show the screen.
        val callId = intent.getStringExtra("call_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: "Входящий звонок"
        val viaPush2 = intent.getBooleanExtra("via_push2", false)

        // shouldShow records this id, so a second intent for the same id within 60 seconds
        // finishes here without ringing.
        if (callId.isNotEmpty() && !shouldShow(callId)) {
            finish()
            return
        }

        // auto_action="accept": the call is already accepted, so just open
        // MainActivity to bring the call screen up, then finish().
        if (intent.getStringExtra("auto_action") == "accept") {
            // The duplicate check above runs first, so a repeated auto-accept intent within 60
            // seconds never reaches this point; the ringtone is never started on this path.
            launchMainAndAccept(callId, callerName)
            finish()
            return
        }

        ringtone.start(false)

        setContent {
            IncomingCallScreen(
                callId,
                callerName,
                {
                    ringtone.stop()
                    // The via_push2 extra chooses between the headless service path and the
                    // MainActivity path.
                    if (viaPush2) {
                        // Headless path — hand the accept to the foreground service.
                        val intent = Intent(this, CallForegroundService::class.java).apply {
                            action = "ru.calneria.app.action.ACCEPT_HEADLESS"
                            putExtra("call_id", callId)
                            putExtra("caller_name", callerName)
                        }
                        try {
                            // Any exception from starting the service is only logged; the activity
                            // still finishes and the ringtone is already stopped.
                            ContextCompat.startForegroundService(this, intent)
                        } catch (e: Exception) {
                            DebugLog.add("IncomingUI", "headless start failed: ${e.message}")
                        }
                    } else {
                        launchMainAndAccept(callId, callerName)
                    }
                    finish()
                },
                {
                    ringtone.stop()
                    // Without via_push2, reject does nothing here beyond finish, since the server
                    // request was already made by IncomingCallScreen before onReject ran.
                    if (viaPush2) {
                        // Headless path — let the decline receiver handle it.
                        val intent = Intent(this, Push2DeclineReceiver::class.java).apply {
                            putExtra("call_id", callId)
                        }
                        sendBroadcast(intent)
                    }
                    finish()
                }
            )
        }
    }

    override fun onDestroy() {
        ringtone.stop()
        super.onDestroy()
    }

    /**
     * Open MainActivity with the accept intent extras so the call screen pops up,
     * then the accept-side flow runs inside MainActivity.
     */
    internal fun launchMainAndAccept(callId: String, callerName: String) {
        try {
            // If the class lookup or startActivity throws, the catch falls back to
            // CallRouter.acceptFromLockscreen. SINGLE_TOP lets a MainActivity already on top
            // receive the extras through onNewIntent instead of a new instance.
            val intent = Intent(this, Class.forName("ru.calneria.app.MainActivity")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("accept_call_id", callId)
                putExtra("accept_caller_name", callerName)
            }
            startActivity(intent)
        } catch (e: Exception) {
            // Fallback: accept directly through the router.
            CallRouter.acceptFromLockscreen(callId, callerName, false)
        }
    }

    companion object {
        /**
         * Both fields are process-wide, so the 60-second suppression applies across activity
         * instances; writes happen only inside the synchronized shouldShow.
         */
        @Volatile private var lastShownAt: Long = 0L
        @Volatile private var lastCallId: String = ""

        @Synchronized
        fun shouldShow(callId: String, record: Boolean = true): Boolean {
            val t = System.currentTimeMillis()
            // Example: shown for "a" at t=1000; at t=50000 "a" returns false; at t=61000 it
            // returns true and is recorded again. A different id always passes and replaces the
            // stored one.
            if (callId == lastCallId && t - lastShownAt < 60_000) return false
            // With record=false the check is read-only and leaves the stored id and time
            // unchanged.
            if (!record) return true
            lastCallId = callId
            lastShownAt = t
            return true
        }

        fun newIntent(context: Context, callId: String, callerName: String): Intent =
            Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("call_id", callId)
                putExtra("caller_name", callerName)
                // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes
                // activities above an existing instance of this one in its task.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
    }
}

/**
 * Renders the caller name with reject and accept buttons; once either button is tapped, both are
 * disabled so that only one of the two callbacks can run.
 */
@Composable
fun IncomingCallScreen(
    callId: String,
    callerName: String,
    onAccept: () -> Unit,
    onReject: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Set by the accept tap; it disables both buttons and swaps the tick for a spinner until the
    // activity finishes.
    var acceptLoading by remember { mutableStateOf(false) }
    // Set to true by the reject tap, so neither button acts again while the reject request runs.
    var rejectLoading by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1E1E2E)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(32.dp)
        ) {
            // Caller info
            Text("Входящий звонок", color = Color.White.copy(0.6f), fontSize = 16.sp)
            Text(callerName, color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(48.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(64.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reject
                Button(
                    onClick = {
                        if (acceptLoading || rejectLoading) return@Button
                        rejectLoading = true
                        scope.launch {
                            // A failed reject request is swallowed, so onReject still runs and the
                            // screen closes even if the server was not told.
                            try { ApiEndpoints.rejectCall(callId) } catch (_: Exception) {}
                            // Runs inside the composition's coroutine scope, after the reject
                            // request has returned or thrown.
                            onReject()
                        }
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF38BA8)),
                    enabled = !acceptLoading && !rejectLoading
                ) {
                    Text("✕", color = Color.White, fontSize = 28.sp)
                }

                // Accept
                Button(
                    onClick = {
                        if (acceptLoading || rejectLoading) return@Button
                        acceptLoading = true
                        onAccept()
                    },
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFA6E3A1)),
                    enabled = !acceptLoading && !rejectLoading
                ) {
                    // Only accept shows a spinner; a pending reject just leaves both buttons
                    // disabled.
                    if (acceptLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Text("✓", color = Color.Black, fontSize = 28.sp)
                    }
                }
            }
        }
    }
}
