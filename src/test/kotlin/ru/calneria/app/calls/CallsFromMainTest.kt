/*
 * Runs incoming calls through the full MainActivity launch rather than a lone composable. One test
 * declines from the lock-screen prompt opened by the ringing notification's full-screen intent,
 * and expects both the ringing and the call screen to go away. The other logs in through the UI,
 * starts the Push2WakeService that the login requested, waits for its WebSocket to open, and
 * expects a call to start the prompt with via_push2 set. Started services and activities are read
 * from Robolectric's queues, which hand out each entry only once.
 */
package ru.calneria.app.calls

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.push2.Push2WakeService
import ru.calneria.app.service.NotificationHelper
import ru.calneria.app.service.PollingService
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.util.DebugLog

/** Incoming calls from MainActivity: the lock-screen prompt's decline, and push2 after a login. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the call controls sit below the caller's name and status.
@Config(application = CalneriaApp::class, qualifiers = "w411dp-h891dp")
class CallsFromMainTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainRule()

    /**
     * A getter, so each use reads the compose rule from the current MainRule.
     */
    private val ui get() = app.compose

    /**
     * True while an "Ответить" button exists, meaning the call screen is up.
     */
    private fun answerShown() = ui.onAllNodesWithContentDescription("Ответить").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun declineOnTheLockScreenPromptTakesDownTheRingingAndTheCallScreen() {
        app.onboardingDone()
        val me = app.signIn("Alla")
        // The service is built and started by hand; the test drives its lifecycle and destroys it
        // at the end.
        val polling = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        app.launch()
        StubPeer("Bogdan").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
            val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
            // Waits for both the call screen and the ringing notification before acting on either
            // one.
            app.waitUntil { answerShown() && nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) != null }

            // The phone is locked: the notification's full-screen intent opens the prompt, and ✕ declines.
            val ring = nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID)
            // The keyguard is locked before the prompt is built, so the prompt starts as it would
            // on a locked phone.
            shadowOf(app.context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
            // Builds the prompt from the intent wrapped in the notification's full-screen
            // PendingIntent.
            val prompt = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ring.fullScreenIntent).savedIntent).setup()
            ui.onNodeWithText("✕").performClick()
            val declined = peer.event("call_status_changed")
            assertEquals(callId, declined["call_id"]!!.jsonPrimitive.content)
            assertEquals("rejected", declined["status"]!!.jsonPrimitive.content)
            // Declining must remove both the notification and the Answer button.
            app.waitUntil { nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) == null && !answerShown() }
            // Takes the prompt activity through the rest of its lifecycle before the peer closes.
            prompt.pause().stop().destroy()
        }
        polling.destroy()
    }

    @Test
    fun afterALoginAPush2WakeForACallReachesTheApp() {
        app.onboardingDone()
        // The peer only creates the account; its user id is kept for the call after use closes the
        // connection.
        val me = StubPeer("Vlada").use { it.userId }
        app.launch()
        // Signs in through the login screen, so the app's own post-login path is what asks for
        // push2.
        ui.onNodeWithText("Email").performTextReplacement(AppRule.email("Vlada"))
        ui.onNodeWithText("Пароль").performTextReplacement(AppRule.PASSWORD)
        ui.onNodeWithText("Войти").performClick()
        app.waitFor("Чаты")

        // The hub's start asked for push2; the system runs the service.
        val started = generateSequence { shadowOf(app.context).nextStartedService }.toList()
        val wakeIntent = started.first { it.component?.className == Push2WakeService::class.java.name }
        // A marker line in the log, so the wait below ignores any earlier "WS open" line.
        DebugLog.add("Test", "push2 start")
        val wake = Robolectric.buildService(Push2WakeService::class.java, wakeIntent).create()
        // takeLastWhile keeps only the lines after the marker, and the wait ends when one of them
        // shows the push2 WebSocket opening.
        app.waitUntil { DebugLog.lines.value.takeLastWhile { "[Test] push2 start" !in it }.any { "[Push2Ws] WS open" in it } }
        StubPeer("Gennady").use { peer ->
            peer.call("call_request", "callee_id" to me, "is_video" to false)
            val prompts = ArrayList<Intent>()
            // Each poll moves newly started activities into prompts; each is handed out once, so
            // keeping them lets later polls see earlier starts.
            app.waitUntil {
                generateSequence { shadowOf(app.context).nextStartedActivity }.toCollection(prompts)
                prompts.any { it.component?.className == IncomingCallActivity::class.java.name && it.getBooleanExtra("via_push2", false) }
            }
        }
        wake.destroy()
    }
}
