/*
 * Tests outgoing calls at the UI level under Robolectric on a phone-sized screen, with a stub
 * server and stub peers as the callee. showChatWithCall mounts a small NavHost: a chat screen with
 * one call button, plus a call route rendered by CallEntry, so startAudioCall and startVideoCall
 * navigate as they do in the app. Two tests start calls by tapping that button and read the peer's
 * events. The other two mount CallScreen directly: one feeds a timeout status through
 * CallEventCollector, and one advances the Compose main clock past the limit for an unanswered
 * call. Each test checks that the screen reports the outcome and then leaves.
 */
package ru.calneria.app.calls

import android.Manifest
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.navigation.CallEntry
import ru.calneria.app.navigation.startAudioCall
import ru.calneria.app.navigation.startVideoCall
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.waitFor
import ru.calneria.app.transport.Frame
import ru.calneria.app.ui.calls.CallEventCollector
import ru.calneria.app.ui.calls.CallScreen
import ru.calneria.app.ui.calls.CallViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class, qualifiers = "w411dp-h891dp")
class OutgoingCallTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    /**
     * Exact, case-sensitive match on any node in the semantics tree; it is used inside waitUntil
     * because the call screens change asynchronously.
     */
    private fun shown(text: String) = app.compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The chat's call buttons as ChatRoute wires them: [call] runs in the chat, the call route shows CallEntry. */
    private fun showChatWithCall(call: suspend (androidx.navigation.NavHostController, android.content.Context) -> Unit) = app.show {
        val nav = rememberNavController()
        val context = LocalContext.current
        NavHost(nav, startDestination = "chat") {
            composable("chat") {
                // As ChatRoute's call buttons: the call runs in a MainScope of its own.
                Button(onClick = { MainScope().launch { call(nav, context) } }) { Text("Позвонить") }
            }
            // The pattern mirrors the call destination: only callId is required, and the other
            // arguments default to an empty string or false, so a navigation that passes only some
            // of them still resolves.
            composable(
                route = "call/{callId}/{peerName}/{isIncoming}?isVideo={isVideo}&autoAccept={autoAccept}",
                arguments = listOf(
                    navArgument("callId") { type = NavType.StringType },
                    navArgument("peerName") { type = NavType.StringType; defaultValue = "" },
                    navArgument("isIncoming") { type = NavType.BoolType; defaultValue = false },
                    navArgument("isVideo") { type = NavType.BoolType; defaultValue = false },
                    navArgument("autoAccept") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { entry -> CallEntry(nav)(this, entry) }
        }
    }

    @Test
    fun anAudioCallFromAChatRingsThePeerAndClosesWhenItDeclines() {
        val me = app.signIn("Anna")
        // Microphone permission is granted up front so the audio call is not stopped by a
        // permission request.
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StubPeer("Boris").use { peer ->
            val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            showChatWithCall { nav, context -> startAudioCall(chatId, nav, "Boris", context, "Boris") }
            app.compose.onNodeWithText("Позвонить").performClick()

            // The incoming_call event is read only after the caller's screen shows the ringing
            // status; it must name Anna as the caller and carry is_video as false.
            app.compose.waitUntil(10_000) { shown("Вызов...") }
            val ring = peer.event("incoming_call")
            assertEquals("Anna", ring["caller_name"]!!.jsonPrimitive.content)
            assertEquals("false", ring["is_video"]!!.jsonPrimitive.content)

            // The peer rejects using the ring's call id. The screen must first show the rejected
            // notice and then return to the chat, where the call button is shown again.
            peer.call("call_reject", "call_id" to ring["call_id"]!!.jsonPrimitive.content)
            app.compose.waitUntil(10_000) { shown("Звонок отклонён") }
            app.compose.waitUntil(10_000) { shown("Позвонить") }
        }
    }

    @Test
    fun aVideoCallToAPeerOnABackupChannelIsRefusedWithItsOwnMessage() {
        val me = app.signIn("Dina")
        StubPeer("Egor").use { peer ->
            val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            // The peer enters the backup mode before the call starts, so the video call is
            // expected to end at a toast instead of opening the call screen.
            peer.call("fallback_enter")
            showChatWithCall { nav, context -> startVideoCall(chatId, nav, "Egor", context, "Egor") }
            app.compose.onNodeWithText("Позвонить").performClick()
            // Waits only for some toast to exist, then compares the text, so a different toast
            // fails as a text mismatch rather than as a timeout.
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(
                "Звонок по видео невозможен, т.к. у собеседника установлен медленный режим. Попробуйте аудио-звонок.",
                ShadowToast.getTextOfLatestToast(),
            )
        }
    }

    @Test
    fun aRingingCallThatTimesOutClosesTheScreen() {
        app.signIn("Fedor")
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // One view model instance is shared by CallScreen and the CallEventCollector below, so a
        // frame emitted to the collector reaches the screen through it.
        val vm = CallViewModel()
        var closed = false
        app.show { CallScreen("c-timeout", "Gala", isIncoming = false, onEnd = { closed = true }, callViewModel = vm) }
        app.compose.waitUntil(5_000) { shown("Вызов...") }
        runBlocking {
            // The frame imitates a server event, call_status_changed with status timeout for the
            // same call id the screen was opened with; emit suspends, hence runBlocking.
            CallEventCollector("c-timeout", vm).emit(Frame(msgType = "event", method = "call_status_changed",
                payload = buildJsonObject { put("call_id", "c-timeout"); put("status", "timeout") }))
        }
        app.compose.waitUntil(10_000) { closed }
    }

    @Test
    fun aCallNobodyAnswersEndsAfterThirtySecondsAndTellsThePeer() {
        app.signIn("Ilya")
        shadowOf(app.context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StubPeer("Inna").use { peer ->
            val callId = runBlocking { ApiEndpoints.requestCall(peer.userId) }.callId
            var closed = false
            app.show { CallScreen(callId, "Inna", isIncoming = false, onEnd = { closed = true }) }
            app.compose.waitUntil(5_000) { shown("Вызов...") }
            // At 29 s the call is still under its limit, so the ended notice must not show yet.
            // Another 1.5 s brings the clock to 30.5 s, past thirty seconds, and the notice and
            // the peer's call_ended must then follow. A further 2.5 s must be enough for onEnd to
            // run.
            app.compose.mainClock.advanceTimeBy(29_000)
            assertEquals(false, shown("Звонок завершён"))
            app.compose.mainClock.advanceTimeBy(1_500)
            waitFor { shown("Звонок завершён") }
            assertEquals(callId, peer.event("call_ended")["call_id"]!!.jsonPrimitive.content)
            app.compose.mainClock.advanceTimeBy(2_500)
            waitFor { closed }
        }
    }
}
