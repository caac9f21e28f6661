/*
 * Handles each launch or new intent by turning its extras into actions, then hosts the Compose
 * navigation with the debug log overlay drawn above it. A chat-opening intent is stored in
 * pendingDeepLink, which is handed to AppNavigation. A call-accepting intent goes straight to
 * CallRouter. An installer status that needs user action opens the system confirmation activity.
 * handleIntent runs from onCreate only on a fresh start, and from onNewIntent each time a new
 * intent arrives.
 */
package ru.calneria.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import ru.calneria.app.navigation.AppNavigation
import ru.calneria.app.ui.calls.CallRouter
import ru.calneria.app.ui.debug.DebugLogOverlay
import ru.calneria.app.ui.theme.CalneriaTheme

/**
 * Единственная Activity приложения: хост навигации и оверлея лога.
 * Уведомления открывают её с extras чата (open_chat_*) или звонка (accept_call_*).
 */
class MainActivity : ComponentActivity() {

    /**
     * AppNavigation receives this State object itself, not its value, so a target written later
     * from onNewIntent can be seen by whatever reads it.
     */
    private val pendingDeepLink = mutableStateOf<DeepLinkTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // При пересоздании (поворот и т.п.) intent уже обработан.
        if (savedInstanceState == null) handleIntent(intent)
        setContent {
            CalneriaTheme {
                Box {
                    AppNavigation(pendingDeepLink)
                    DebugLogOverlay()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent() return the newest intent instead of the
        // one that launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val chatId = intent?.getStringExtra("open_chat_id")
        if (!chatId.isNullOrEmpty()) {
            // Only a non-empty chat id creates a target, and a missing name or type becomes "".
            // The chat and call checks are independent, so one intent can trigger both.
            pendingDeepLink.value = DeepLinkTarget(
                chatId,
                intent.getStringExtra("open_chat_name") ?: "",
                intent.getStringExtra("open_chat_type") ?: ""
            )
        }
        val callId = intent?.getStringExtra("accept_call_id")
        if (!callId.isNullOrEmpty()) {
            CallRouter.acceptFromLockscreen(callId, intent.getStringExtra("accept_caller_name") ?: "", false)
        }
        // The update installer (launchInstall) reports here; when the user must confirm, open its dialog.
        if (intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Intents without a status read the default 0, which is STATUS_SUCCESS, so only the
            // pending-action status starts anything. A missing EXTRA_INTENT starts nothing.
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { startActivity(it) }
        }
    }
}
