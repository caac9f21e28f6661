/*
 * Tests the open DM screen against the shared stub server: sending, editing, deleting for
 * everyone, reactions, pins, replies, stickers and scheduled sends. Each test signs in, has a stub
 * peer start the DM and composes ChatScreen on it through openDm, which also keeps the
 * composition's focus manager for the after hook. Outgoing actions are checked on the peer's side
 * through the events it reads, incoming ones by waiting for text on screen; stickers and
 * scheduling also go through the signed-in user's API in TransportManager. Where work is posted to
 * the main looper, the waits idle it by hand.
 */
package ru.calneria.app.chats

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.ChatScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatScreenMessagingTest {
    companion object {
        /**
         * One stub server for the whole class; each test signs in under a different name, so their
         * chats do not mix.
         */
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    /**
     * Content description of the send button; send waits for it to appear after typing before it
     * clicks.
     */
    private val SEND = "Отправить (удержание — запланировать)"
    /**
     * Null until openDm composes and reads LocalFocusManager; the after hook then uses it.
     */
    private var focus: FocusManager? = null

    /** A text field left focused keeps the next test's Compose from getting idle, so focus is let go. */
    @After fun releaseFocus() {
        // clearFocus has to run on the UI thread; force = true drops focus even if the focused
        // field would hold on to it.
        app.compose.runOnUiThread { focus?.clearFocus(force = true) }
        app.compose.waitForIdle()
    }

    /** Opens the DM that [peer] starts with the signed-in user [me]; returns the chat id. */
    private fun openDm(me: String, peer: StubPeer): String {
        // The peer creates the DM on the server before the screen is composed, so ChatScreen opens
        // an existing chat.
        val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
        app.show {
            focus = LocalFocusManager.current
            // chatName is a fixed label, so tests find messages by their own text and never by the
            // peer's name.
            ChatScreen(
                chatId = chatId, chatName = "Собеседник", chatType = "direct", onBack = {},
                onNavigateToProfile = { _, _ -> }, onNavigateToChatInfo = { _, _, _ -> },
                onAudioCall = { _, _ -> }, onVideoCall = { _, _ -> }, onForwardMessage = { _, _ -> },
                onNavigateToPinnedMessages = { _, _, _ -> }, onNavigateToStickerPacks = {},
                onNavigateToChatTopics = {}, onNavigateToTopicStats = {},
                onNavigateToMembersChat = { _, _, _ -> }, onNavigateToChatSettings = { _, _, _, _ -> },
                focusMessageId = null,
            )
        }
        return chatId
    }

    private fun waitForText(text: String) =
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun send(text: String) {
        // The node with a set-text action is taken as the input field; onNode fails if more than
        // one node matches.
        app.compose.onNode(hasSetTextAction()).performTextInput(text)
        app.compose.waitUntil(5_000) {
            app.compose.onAllNodesWithContentDescription(SEND).fetchSemanticsNodes().isNotEmpty()
        }
        app.compose.onNodeWithContentDescription(SEND).performClick()
    }

    @Test
    fun typedMessageReachesThePeerAndPeerMessageShows() {
        val me = app.signIn("Anna")
        StubPeer("Boris").use { boris ->
            val chatId = openDm(me, boris)
            send("Привет, Борис")
            // The peer's new_message event carries the chat id and the message, so the send went
            // through the server to the other member.
            val event = boris.event("new_message")
            assertEquals(chatId, event["chat_id"]!!.jsonPrimitive.content)
            assertEquals("Привет, Борис", event["message"]!!.jsonObject["text"]!!.jsonPrimitive.content)
            // The own message must also show in the screen.
            waitForText("Привет, Борис")

            // Now the other way: a peer message must show without any action on this side.
            boris.call("send_message", "chat_id" to chatId, "text" to "Привет, Анна")
            waitForText("Привет, Анна")
        }
    }

    @Test
    fun ownMessageIsEditedThenDeletedForEveryone() {
        val me = app.signIn("Vera")
        StubPeer("Gleb").use { boris ->
            openDm(me, boris)
            send("Встреча в пять")
            waitForText("Встреча в пять")
            // The send is confirmed on the peer's side before the edit starts.
            boris.event("new_message")

            // Tapping a bubble opens its menu; editing puts the old text in the field, which is
            // cleared so send writes only the new one.
            app.compose.onNodeWithText("Встреча в пять").performClick()
            app.compose.onNodeWithText("Редактировать").performClick()
            app.compose.onNode(hasSetTextAction()).performTextClearance()
            // In edit mode the same send button submits an edit, which the peer reads as
            // message_edited with new_text.
            send("Встреча в шесть")
            assertEquals("Встреча в шесть", boris.event("message_edited")["new_text"]!!.jsonPrimitive.content)
            waitForText("Встреча в шесть")
            // No node may still show the old text, so the edit replaced the bubble and did not add
            // one.
            assertEquals(0, app.compose.onAllNodesWithText("Встреча в пять").fetchSemanticsNodes().size)

            app.compose.onNodeWithText("Встреча в шесть").performClick()
            app.compose.onNodeWithText("Удалить").performClick()
            // "У всех" picks deletion for both sides, which the peer's message_deleted event
            // confirms before the bubble is awaited to vanish.
            app.compose.onNodeWithText("У всех").performClick()
            boris.event("message_deleted")
            app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("Встреча в шесть").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun peerMessageGetsReactionAndPin() {
        val me = app.signIn("Dina")
        StubPeer("Egor").use { boris ->
            val chatId = openDm(me, boris)
            boris.call("send_message", "chat_id" to chatId, "text" to "Как дела?")
            waitForText("Как дела?")

            app.compose.onNodeWithText("Как дела?").performClick()
            app.compose.onNodeWithText("Реакция").performClick()
            app.compose.onNodeWithText("🔥").performClick()
            // single() demands exactly one reaction entry; its emoji_id for the 🔥 picked is
            // "fire".
            val reacted = boris.event("message_reactions_updated")["reactions"]!!.jsonArray.single().jsonObject
            assertEquals("fire", reacted["emoji_id"]!!.jsonPrimitive.content)
            // The chip shows the emoji with a count of 1, Dina's reaction.
            waitForText("🔥 1")

            // The bubble's middle is now its reaction chip, so the menu is opened from its top.
            app.compose.onNodeWithText("Как дела?").performTouchInput { click(Offset(centerX, top + 4f)) }
            app.compose.onNodeWithText("Закрепить").performClick()
            // The pin runs on the main thread, which waiting for the text lets through.
            waitForText("📌 Как дела?")
            assertEquals(true, boris.event("message_pinned")["is_pinned"]!!.jsonPrimitive.boolean)
        }
    }

    @Test
    fun replyQuotesThePeerMessage() {
        val me = app.signIn("Inna")
        StubPeer("Oleg").use { oleg ->
            val chatId = openDm(me, oleg)
            // The first message's id is kept to compare with reply_to; a second message follows,
            // so the quoted one is not simply the latest.
            val asked = oleg.call("send_message", "chat_id" to chatId, "text" to "Где ключи?")["message"]!!.jsonObject["id"]!!.jsonPrimitive.content
            oleg.call("send_message", "chat_id" to chatId, "text" to "Реклама")
            waitForText("Реклама")

            app.compose.onNodeWithText("Где ключи?").performClick()
            app.compose.onNodeWithText("Ответить").performClick()
            // The reply bar shows ↩, awaited before typing the answer.
            waitForText("↩")
            send("Под ковриком")
            val reply = oleg.event("new_message")["message"]!!.jsonObject
            assertEquals("Под ковриком", reply["text"]!!.jsonPrimitive.content)
            // reply_to must hold the id of the tapped message, not of the later one.
            assertEquals(asked, reply["reply_to"]!!.jsonPrimitive.content)
            // Once the reply went out the bar closes, so no node containing ↩ is left.
            app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("↩", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun stickerFromOwnPackReachesThePeer() {
        val me = app.signIn("Lida")
        // The pack is built as the signed-in user before any UI: create it, upload four bytes in
        // one chunk at index 0, finalize for a file id and add that file under 🐱; runBlocking
        // because the API calls suspend.
        runBlocking {
            val api = TransportManager.api
            val packId = api.createStickerPack("Коты")["pack_id"]!!.jsonPrimitive.content
            val png = byteArrayOf(1, 2, 3, 4)
            // Init gets the total size, 4 here, with file name and MIME type; the reply holds the
            // upload_id the chunk and finalize calls need.
            val uploadId = api.chunkedUploadInit(png.size.toLong(), "cat.png", "image/png")["upload_id"]!!.jsonPrimitive.content
            api.chunkedUploadChunk(uploadId, 0, Base64.getEncoder().encodeToString(png))
            val fileId = api.chunkedUploadFinalize(uploadId)["file_id"]!!.jsonPrimitive.content
            api.addStickerToPack(packId, fileId, "🐱")
        }
        StubPeer("Mark").use { mark ->
            openDm(me, mark)
            // The sticker button opens the picker, where the pack's sticker shows by its emoji.
            app.compose.onNodeWithContentDescription("Стикеры").performClick()
            waitForText("🐱")
            app.compose.onNodeWithText("🐱").performClick()
            // The send runs on the main thread; the picker closes once it went through.
            app.compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); app.compose.onAllNodesWithText("Наборы").fetchSemanticsNodes().isEmpty() }
            val sticker = mark.event("new_message")["message"]!!.jsonObject
            // The peer sees a message of type sticker whose text is the emoji the sticker was
            // added under.
            assertEquals("sticker", sticker["message_type"]!!.jsonPrimitive.content)
            assertEquals("🐱", sticker["text"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun longPressOnSendSchedulesTheMessage() {
        val me = app.signIn("Nina")
        StubPeer("Pavel").use { pavel ->
            val chatId = openDm(me, pavel)
            // Typed by hand instead of through send, since send would tap and not long-press.
            app.compose.onNode(hasSetTextAction()).performTextInput("Напомнить про отчёт")
            app.compose.waitUntil(5_000) { app.compose.onAllNodesWithContentDescription(SEND).fetchSemanticsNodes().isNotEmpty() }
            // A long press on send opens the schedule dialog; "ОК" accepts the time it holds.
            app.compose.onNodeWithContentDescription(SEND).performTouchInput { longClick() }
            app.compose.onNodeWithText("ОК").performClick()
            // Asks the server anew on each call; runBlocking because listScheduledMessages
            // suspends.
            fun scheduled() = runBlocking { TransportManager.api.listScheduledMessages(chatId) }["items"]!!.jsonArray
            // Idling the main looper on each poll lets posted work run; exactly one item means one
            // scheduled message and no double.
            app.compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); scheduled().size == 1 }
            val item = scheduled().single().jsonObject
            assertEquals("Напомнить про отчёт", item["text"]!!.jsonPrimitive.content)
            // The scheduled time parsed from the server must lie after now.
            assertTrue(Instant.parse(item["scheduled_for"]!!.jsonPrimitive.content).isAfter(Instant.now()))
            // The field is emptied once the server took it.
            app.compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); app.compose.onAllNodesWithText("Напомнить про отчёт").fetchSemanticsNodes().isEmpty() }
        }
    }
}
