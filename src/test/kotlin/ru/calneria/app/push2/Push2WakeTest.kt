/*
 * Covers an incoming call that reaches the device through Push2WakeService. Registering stores a
 * push topic, the wake service opens its WebSocket, and a call from StubPeer then posts a ringing
 * notification and starts IncomingCallActivity. The first test answers from the notification,
 * which starts CallForegroundService headless, checks that the caller sees the acceptance, then
 * ends the call and waits for ActiveCallActivity to finish. The second declines and checks both
 * the caller's rejection and the local END_HEADLESS start. Services and activities are driven by
 * hand with Robolectric controllers, and started intents are read from the shadow context.
 */
package ru.calneria.app.push2

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.push.PushManager
import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.pacedMicrophone
import ru.calneria.app.testing.waitFor
import ru.calneria.app.ui.calls.ActiveCallActivity
import ru.calneria.app.ui.calls.CallSession
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.util.DebugLog

@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class Push2WakeTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    /** Push2WakeService with its WebSocket open (the log line comes after this start's mark). */
    private fun startWakeService() = Robolectric.buildService(Push2WakeService::class.java).also {
        DebugLog.add("Test", "push2 start")
        it.create()
        waitFor { DebugLog.lines.value.takeLastWhile { l -> "[Test] push2 start" !in l }.any { l -> "[Push2Ws] WS open" in l } }
    }

    @Test
    fun aPush2WakeRingsAndTheHeadlessAcceptAndEndReachTheCaller() {
        // Signing up registers the device for push and the push2 token.
        val me = runBlocking { AuthRepository(app.context).register(AppRule.email("Lena"), AppRule.PASSWORD, "Lena") }.userId
        // Registration must have stored a push topic in PushManager's preferences.
        assertNotNull(app.context.getSharedPreferences(PushManager.PREFS, Context.MODE_PRIVATE).getString(PushManager.KEY_TOPIC, null))
        pacedMicrophone()
        val wakeService = startWakeService()

        StubPeer("Mark").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
            val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
            // Waits for both the ringing notification and a queued activity start, because the two
            // arrive separately.
            waitFor { nm.getNotification(50) != null && shadowOf(app.context).peekNextStartedActivity() != null }
            // nextStartedActivity removes the prompt from the queue, so the next peek sees only
            // later starts.
            val prompt = shadowOf(app.context).nextStartedActivity
            assertEquals(IncomingCallActivity::class.java.name, prompt.component!!.className)
            // The prompt is flagged as raised through push2.
            assertTrue(prompt.getBooleanExtra("via_push2", false))

            // Answer from the notification: the system starts CallForegroundService with ACCEPT_HEADLESS.
            nm.getNotification(50).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
            val accept = shadowOf(app.context).nextStartedService
            assertEquals(CallForegroundService.ACTION_ACCEPT_HEADLESS, accept.action)
            // The service is built from the intent the notification's pending intent started, then
            // created and given start id 1.
            val callService = Robolectric.buildService(CallForegroundService::class.java, accept).create().startCommand(0, 1)

            // The caller must receive call_status_changed with status accepted.
            assertEquals("accepted", peer.event("call_status_changed")["status"]!!.jsonPrimitive.content)
            // Waits until the session holds this call and another activity start is queued, which
            // must be the call screen.
            waitFor { CallSession.activeCallId.value == callId && shadowOf(app.context).peekNextStartedActivity() != null }
            val screen = shadowOf(app.context).nextStartedActivity
            assertEquals(ActiveCallActivity::class.java.name, screen.component!!.className)

            // The call screen shows while the call lasts; its "Завершить" (and the notification's) send
            // END_HEADLESS, which ends the call through push2 and closes the screen.
            val ended = Robolectric.buildActivity(ActiveCallActivity::class.java, screen).setup()
            // The same service instance gets a second command, with start id 2, carrying the call
            // id to end.
            callService.withIntent(android.content.Intent(app.context, CallForegroundService::class.java).apply {
                action = CallForegroundService.ACTION_END_HEADLESS
                putExtra("call_id", callId)
            }).startCommand(0, 2)
            // The caller must receive call_ended for this call.
            assertEquals(callId, peer.event("call_ended")["call_id"]!!.jsonPrimitive.content)
            waitFor { CallSession.activeCallId.value == null }
            // The call screen has to finish on its own once the session is cleared, within 10
            // seconds.
            app.compose.waitUntil(10_000) { ended.get().isFinishing }
            // The activity and the service are torn down by hand after the call, and the wake
            // service after the peer is closed.
            ended.pause().stop().destroy()
            callService.destroy()
        }
        wakeService.destroy()
    }

    @Test
    fun declineOnThePush2NotificationRejectsTheCallThroughPush2() {
        val me = runBlocking { AuthRepository(app.context).register(AppRule.email("Nora"), AppRule.PASSWORD, "Nora") }.userId
        val wakeService = startWakeService()
        StubPeer("Pavel").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
            val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
            waitFor { nm.getNotification(50) != null }
            // The decline action from the same notification replaces the answer action of the
            // first test.
            nm.getNotification(50).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()

            // The rejection's own wake takes the ringing down here and ends the local call as a plain start.
            waitFor { nm.getNotification(50) == null }
            val declined = peer.event("call_status_changed")
            assertEquals(callId, declined["call_id"]!!.jsonPrimitive.content)
            assertEquals("rejected", declined["status"]!!.jsonPrimitive.content)
            // Each poll drains every started service into started, until nextStartedService
            // returns null. The loop then looks for an END_HEADLESS marked remote_terminated,
            // since other service starts may come before it.
            val started = ArrayList<android.content.Intent>()
            waitFor {
                generateSequence { shadowOf(app.context).nextStartedService }.toCollection(started)
                started.any { it.action == CallForegroundService.ACTION_END_HEADLESS && it.getBooleanExtra("remote_terminated", false) }
            }
        }
        wakeService.destroy()
    }
}
