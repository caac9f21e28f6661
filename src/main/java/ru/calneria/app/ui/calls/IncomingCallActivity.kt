package ru.calneria.app.ui.calls

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import ru.calneria.app.push2.Push2DeclineReceiver
import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.util.DebugLog

class IncomingCallActivity : ComponentActivity() {
    internal val ringtone by lazy { CallRingtone.obtain(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27+ uses the activity methods. Only the older path adds FLAG_KEEP_SCREEN_ON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            km.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        val callId = intent.getStringExtra("call_id") ?: ""
        val callerName = intent.getStringExtra("caller_name") ?: "Входящий звонок"
        val viaPush2 = intent.getBooleanExtra("via_push2", false)

        // shouldShow runs before the auto_action check. A repeat of the same call within 60 s,
        // even an auto-accept one, finishes without opening MainActivity. An empty callId skips
        // the check.
        if (callId.isNotEmpty() && !shouldShow(callId)) {
            finish()
            return
        }

        // auto_action="accept": the call is already accepted, so just open
        // MainActivity to bring the call screen up, then finish().
        if (intent.getStringExtra("auto_action") == "accept") {
            launchMainAndAccept(callId, callerName)
            finish()
            return
        }

        // The ringtone starts only after the duplicate and auto-accept exits, so those paths never
        // ring.
        ringtone.start(false)

        setContent {
            IncomingCallScreen(
                callId,
                callerName,
                {
                    ringtone.stop()
                    // A failed service start is only logged. The activity still finishes, and
                    // nothing else accepts the call.
                    if (viaPush2) {
                        // Headless path — hand the accept to the foreground service.
                        val intent = Intent(this, CallForegroundService::class.java).apply {
                            action = "ru.calneria.app.action.ACCEPT_HEADLESS"
                            putExtra("call_id", callId)
                            putExtra("caller_name", callerName)
                        }
                        try {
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
                    // Without push2, decline only silences the ringtone and closes the screen;
                    // nothing is sent.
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
        // Also silences the ringtone when the activity ends without either button.
        ringtone.stop()
        super.onDestroy()
    }

    /**
     * Open MainActivity with the accept intent extras so the call screen pops up,
     * then the accept-side flow runs inside MainActivity.
     */
    internal fun launchMainAndAccept(callId: String, callerName: String) {
        try {
            // If the class lookup or startActivity throws, accept goes through the router instead.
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
        @Volatile private var lastShownAt: Long = 0L
        @Volatile private var lastCallId: String = ""

        /**
         * Synchronized makes the check and update atomic. Example: call A shown at 0 s is rejected
         * at 30 s and shown again at 61 s. A different id always passes and replaces A.
         */
        @Synchronized
        fun shouldShow(callId: String): Boolean {
            val t = System.currentTimeMillis()
            if (callId == lastCallId && t - lastShownAt < 60_000) return false
            lastCallId = callId
            lastShownAt = t
            return true
        }

        fun newIntent(context: Context, callId: String, callerName: String): Intent =
            Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("call_id", callId)
                putExtra("caller_name", callerName)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
    }
}
