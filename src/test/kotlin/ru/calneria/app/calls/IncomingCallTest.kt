/*
 * Covers a callee's incoming call from ring to hang-up under Robolectric, with a stub server and a
 * peer that places the calls. PollingService turns the call_request into CallRouter state and a
 * ringing notification, and CallScreen, hosted directly, answers or ends the call. A DataPlanePeer
 * opened with the data token from the accept event receives the relayed audio, which is used to
 * check mute and that no bitrate-tier change happens. Other tests decline through the
 * notification's decline intent, and check the message shown when another device of the same
 * account accepts first.
 */
package ru.calneria.app.calls

import android.Manifest
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.CalneriaApp
import ru.calneria.app.service.CallForegroundService
import ru.calneria.app.service.NotificationHelper
import ru.calneria.app.service.PollingService
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.DataPlanePeer
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.pacedMicrophone
import ru.calneria.app.testing.waitFor
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.calls.CallRouter
import ru.calneria.app.ui.calls.CallScreen
import ru.calneria.app.ui.calls.IncomingCallActivity
import ru.calneria.app.ui.calls.IncomingCallData
import ru.calneria.app.util.DebugLog

@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: the call controls sit below the caller's name and status.
@Config(application = CalneriaApp::class, qualifiers = "w411dp-h891dp")
class IncomingCallTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    @Test
    fun anIncomingCallRingsAndAcceptingItRelaysTheAudio() {
        val me = app.signIn("Vera")
        // The microphone permission and a paced fake microphone let an accepted call send audio.
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        pacedMicrophone()
        // The service is started by hand, and it is what turns the server's call event into the
        // ring.
        val polling = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        StubPeer("Oleg").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content

            // PollingService routes the event to the call screen and rings through the notification.
            val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
            waitFor { nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) != null }
            // CallRouter carries the incoming call's id and caller name to the UI.
            assertEquals(IncomingCallData(callId, "Oleg"), CallRouter.incomingCall.value)
            val ring = nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID)
            // The full-screen intent must open IncomingCallActivity, the lock-screen prompt.
            assertEquals(IncomingCallActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component!!.className)

            app.show { CallScreen(callId, "Oleg", isIncoming = true, onEnd = {}) }
            app.compose.onNodeWithText("Входящий звонок").assertExists()
            app.compose.onNodeWithContentDescription("Ответить").performClick()

            // The caller learns of the accept with its own data token; the relay passes the callee's audio to it.
            val accepted = peer.event("call_status_changed")
            assertEquals("accepted", accepted["status"]!!.jsonPrimitive.content)
            // Connects as the caller's side of the relay, using the token the server gave the
            // caller.
            DataPlanePeer(accepted["data_token"]!!.jsonPrimitive.content).use { dp ->
                fun audioArrives() = dp.received.any { (type, body) -> type == 0x02 && body.size > 6 }
                waitFor { audioArrives() }
                // "Мьют" stops the callee's audio until it is pressed again.
                app.compose.onNodeWithContentDescription("Мьют").performClick()
                // The first pause lets frames already in flight arrive before the clear; the next
                // 500 ms must then bring none.
                Thread.sleep(300)
                dp.received.clear()
                Thread.sleep(500)
                assertFalse(audioArrives())
                app.compose.onNodeWithContentDescription("Мьют").performClick()
                waitFor { audioArrives() }
                // The caller sends no audio of its own, which loses nothing: the callee keeps its bitrate.
                DebugLog.clear()
                Thread.sleep(2_500)
                assertFalse(DebugLog.lines.value.any { "tier change" in it })
            }
            // Answering silences the ringing notification and keeps the call in a foreground service.
            waitFor { nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) == null }
            // nextStartedService takes the oldest start from the queue, so this asserts that the
            // foreground service was the first service started.
            assertEquals(CallForegroundService::class.java.name, shadowOf(app.context).nextStartedService.component!!.className)

            // The red button above the label "Завершить" is the only one in the row with no label of its own.
            app.compose.onNode(
                hasClickAction() and hasAnySibling(hasText("Завершить")) and
                    !hasText("", substring = true) and !hasContentDescription("", substring = true)
            ).performClick()
            app.compose.waitUntil(5_000) { app.compose.onAllNodes(hasText("Звонок завершён")).fetchSemanticsNodes().isNotEmpty() }
            // Hanging up must reach the peer as call_ended for the same call id.
            assertEquals(callId, peer.event("call_ended")["call_id"]!!.jsonPrimitive.content)
        }
        polling.destroy()
    }

    @Test
    fun theLockScreenPromptShowsAndTheNotificationDeclinesTheCall() {
        val me = app.signIn("Ira")
        val polling = Robolectric.buildService(PollingService::class.java).create().startCommand(0, 1)
        StubPeer("Gleb").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
            val nm = shadowOf(app.context.getSystemService(NotificationManager::class.java))
            waitFor { nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) != null }
            val ring = nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID)

            // On the locked phone the full-screen intent opens the prompt; PollingService's dedup check
            // must not have used it up.
            shadowOf(app.context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
            // get() returns the prompt activity; if it is not finishing, the intent was still
            // usable after PollingService had seen it.
            val prompt = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ring.fullScreenIntent).savedIntent).setup().get()
            assertFalse(prompt.isFinishing)
            // The prompt is closed by hand so that the decline below comes from the notification
            // alone.
            prompt.finish()

            // Fires the decline action that the call-style notification keeps in its extras.
            ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
            waitFor { nm.getNotification(NotificationHelper.CALL_NOTIFICATION_ID) == null }
            val declined = peer.event("call_status_changed")
            assertEquals(callId, declined["call_id"]!!.jsonPrimitive.content)
            assertEquals("rejected", declined["status"]!!.jsonPrimitive.content)
        }
        polling.destroy()
    }

    @Test
    fun aCallAlreadyAcceptedOnAnotherDeviceClosesWithItsOwnMessage() {
        val me = app.signIn("Yana")
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StubPeer("Zakhar").use { peer ->
            val callId = peer.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
            var closed = false
            app.show { CallScreen(callId, "Zakhar", isIncoming = true, onEnd = { closed = true }) }
            // The account's other device answers first.
            runBlocking { TransportManager.api.callAccept(callId) }
            app.compose.onNodeWithContentDescription("Ответить").performClick()
            // Each poll runs the main looper's pending work, which includes the onEnd callback
            // that sets closed.
            app.compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); closed }
            // The screen closes with a toast naming the other device, not with a generic message.
            assertEquals("Звонок уже принят на другом устройстве", ShadowToast.getTextOfLatestToast())
        }
    }
}
