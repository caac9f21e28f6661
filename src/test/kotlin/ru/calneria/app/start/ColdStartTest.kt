/*
 * Cold-start tests prepare state the way a stopped app leaves it, launch MainActivity with or
 * without notification extras, and wait for the target screen. Peers made during a test are
 * collected and closed after it. launchAsANewProcess holds the transport's connect mutex across
 * the launch, so the first connection happens only after startup and any deep link have settled.
 */
package ru.calneria.app.start

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TcpTransport
import ru.calneria.app.transport.TransportManager

/** Notifications that start MainActivity while the app is not running open their target. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class ColdStartTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    // Answers resume on the main thread, as on the device: the deep link navigates after the connection.
    @get:Rule
    val app = MainRule(StandardTestDispatcher())

    /**
     * Peers opened by signedInWithPeer; closePeers closes each one after the test.
     */
    private val peers = mutableListOf<StubPeer>()

    @After
    fun closePeers() = peers.forEach { it.close() }

    /**
     * Marks onboarding done, signs in and opens a named peer, returning the user's own id with
     * that peer.
     */
    private fun signedInWithPeer(name: String, peer: String): Pair<String, StubPeer> {
        app.onboardingDone()
        return app.signIn(name) to StubPeer(peer).also { peers += it }
    }

    @Test
    fun messageNotificationOpensTheChat() {
        val (me, pavel) = signedInWithPeer("Ольга", "Павел")
        // The peer creates a direct chat with the signed-in user and reads the chat id from the
        // reply.
        val chatId = pavel.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
        pavel.call("send_message", "chat_id" to chatId, "text" to "Пока приложение спало")
        // The extras are put on the launch intent before launch, as a tapped notification would
        // deliver them.
        app.intent.putExtra("open_chat_id", chatId).putExtra("open_chat_name", "Павел").putExtra("open_chat_type", "direct")
        launchAsANewProcess()
        app.waitFor("Пока приложение спало")
    }

    @Test
    fun chatListLoadsOnceTheSavedSessionConnects() {
        val (me, vera) = signedInWithPeer("Лиза", "Вера")
        val chatId = vera.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
        vera.call("send_message", "chat_id" to chatId, "text" to "Ты где?")
        launchAsANewProcess()
        app.waitFor("Ты где?")
    }

    /**
     * Launches MainActivity as a new process starts: the session is saved, the transport has not connected yet and
     * knows no host, and its first connection waits until the start has run and what it opened has settled.
     */
    private fun launchAsANewProcess() {
        TransportManager.disconnect()
        // serverHost is private, so it is reached by reflection on TcpTransport and written on the
        // current transport instance.
        TcpTransport::class.java.getDeclaredField("serverHost").apply { isAccessible = true }.set(TransportManager.transport, "")
        // connectMutex is static on TransportManager, hence get(null).
        val connecting = TransportManager::class.java.getDeclaredField("connectMutex").apply { isAccessible = true }.get(null) as Mutex
        // Locked before launch, so no connection attempt can get through until the unlock below.
        runBlocking { connecting.lock() }
        app.launch()
        // The app must have restored the saved token before the UI is drained and the mutex
        // released.
        app.waitUntil { TransportManager.savedToken != null }
        app.compose.waitForIdle()
        // Unlocking lets the held-back connection run, after which the chat or chat list loads
        // from the server.
        connecting.unlock()
    }

    @Test
    fun callNotificationAcceptsTheCall() {
        val (me, roman) = signedInWithPeer("Полина", "Роман")
        // call_request returns the call id that the accept extra must carry.
        val callId = roman.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
        app.intent.putExtra("accept_call_id", callId).putExtra("accept_caller_name", "Роман")
        // Launched directly rather than through launchAsANewProcess, so the transport keeps its
        // host and is not held back.
        app.launch()
        app.waitFor("Роман")
        var status: JsonObject? = null
        // Each poll waits briefly for a call_status_changed event; runCatching turns a miss into
        // null, and the first event found is kept.
        app.waitUntil { status = status ?: runCatching { roman.event("call_status_changed", 100) }.getOrNull(); status != null }
        assertEquals("accepted", status!!["status"]!!.jsonPrimitive.content)
    }
}
