/*
 * Drives two chat screens, the media gallery and the pinned-message list, against the shared stub
 * server. In each test a StubPeer opens a direct chat with the signed-in user and sends messages,
 * and MainThreadAppRule shows the screen under test. Results are checked in the Compose tree and
 * also by asking the server back, through TransportManager.api or the peer. The stub server is a
 * class rule, so it lives across both tests, while each test signs in under its own user name.
 */
package ru.calneria.app.chats

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.MediaGalleryScreen
import ru.calneria.app.ui.chats.PinnedMessagesScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaGalleryAndPinnedTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    /**
     * True when at least one node carries exactly this text; fetchSemanticsNodes returns an empty
     * list instead of failing, so app.eventually can keep polling it.
     */
    private fun shown(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Asks the peer to open a direct chat with [me] and reads the id from the response's chat
     * object; a missing key throws from !!, which fails the test during set-up.
     */
    private fun dmWith(peer: StubPeer, me: String) =
        peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content

    /**
     * Sends [text] as the peer and returns the new message id, read from the response's message
     * object.
     */
    private fun send(peer: StubPeer, chatId: String, text: String) =
        peer.call("send_message", "chat_id" to chatId, "text" to text)["message"]!!.jsonObject["id"]!!.jsonPrimitive.content

    @Test
    fun galleryListsALinkOpensItGoesToItsMessageAndKeepsTheSectionOrder() {
        val me = app.signIn("Olga")
        StubPeer("Pavel").use { pavel ->
            val dmId = dmWith(pavel, me)
            val msgId = send(pavel, dmId, "Маршрут: https://example.org/trip")
            var goto: Pair<String, String>? = null
            // The saved section order puts the links first.
            runBlocking { TransportManager.api.setMediaPanelOrder(listOf("links", "images", "video", "circle", "voice", "files")) }
            // onGotoMessage records the chat and message ids it receives, so the long-press action
            // can be checked without real navigation; the gallery opens on the links section.
            app.show { MediaGalleryScreen(dmId, "links", onBack = {}, onGotoMessage = { c, m -> goto = c to m }) }
            // The section header carries its item count: one message with one URL gives 1, and
            // waiting for it also means the load from the server has finished.
            app.eventually { shown("Ссылки (1)") }

            app.compose.onNodeWithText("https://example.org/trip").performClick()
            // Robolectric records the started activity instead of launching it, and its data
            // string must equal the tapped URL exactly.
            assertEquals("https://example.org/trip", shadowOf(app.context).nextStartedActivity.dataString)

            // A long press opens the item's menu; its go-to-message entry must hand back the chat
            // id and the id of the message that held the link.
            app.compose.onNodeWithText("https://example.org/trip").performTouchInput { longClick() }
            app.compose.onNodeWithText("Перейти к сообщению").performClick()
            assertEquals(dmId to msgId, goto)

            // "Ниже" of the first section (links) swaps it with images, and the server keeps the order.
            app.compose.onAllNodesWithContentDescription("Ниже")[0].performClick()
            // Polls the server instead of the UI, because the reorder only counts once it is
            // saved; only the first two entries are compared, and the rest of the order is left
            // unchecked.
            app.eventually {
                runBlocking { TransportManager.api.getMediaPanelOrder() }["order"]!!.jsonArray
                    .map { it.jsonPrimitive.content }.take(2) == listOf("images", "links")
            }
        }
    }

    @Test
    fun pinnedMessagesListAndUnpinOnLongPress() {
        val me = app.signIn("Nina")
        StubPeer("Oleg").use { oleg ->
            val dmId = dmWith(oleg, me)
            val msgId = send(oleg, dmId, "Код домофона 42")
            // A second message that is never pinned; it must not appear, which shows the screen
            // lists only pinned messages and not the whole chat.
            send(oleg, dmId, "Не закреплено")
            // Only the first message is pinned, by the peer, before the screen is shown.
            oleg.call("toggle_pin_message", "chat_id" to dmId, "message_id" to msgId, "pinned" to true)
            app.show { PinnedMessagesScreen(dmId, onBack = {}) }
            app.eventually { shown("Код домофона 42") }
            // Checked once, right after the pinned message appeared, so both results come from the
            // same load.
            assertEquals(false, shown("Не закреплено"))

            // A long press unpins at once with no confirm step; the list empties and a toast
            // reports it.
            app.compose.onNodeWithText("Код домофона 42").performTouchInput { longClick() }
            app.eventually { shown("Закреплённых сообщений нет") }
            assertEquals("Сообщение откреплено", ShadowToast.getTextOfLatestToast())
            // The peer's query must also find no pinned messages, so the unpin reached the server
            // and was not only local.
            assertEquals(0, oleg.call("get_pinned_messages", "chat_id" to dmId)["messages"]!!.jsonArray.size)
        }
    }
}
