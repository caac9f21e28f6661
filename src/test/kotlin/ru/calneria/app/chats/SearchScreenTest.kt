/*
 * Exercises the search screen's three tabs: people, chats and messages. A StubPeer sets up a
 * direct chat holding one message, plus a group that the signed-in user is added to. The screen's
 * four open callbacks each append their arguments to one list, so every tap is checked by the
 * length and content of what it passed. search replaces the text in the single input field, and
 * waitForText polls up to ten seconds for a result to appear.
 */
package ru.calneria.app.chats

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.chats.SearchScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SearchScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    /**
     * Clears first because performTextInput adds to the current value; the field is found as the
     * only node with a set-text action, so a second editable field would make onNode fail.
     */
    private fun search(text: String) {
        app.compose.onNode(hasSetTextAction()).performTextClearance()
        app.compose.onNode(hasSetTextAction()).performTextInput(text)
    }

    /**
     * Polls for any node with exactly this text and throws a ComposeTimeoutException after 10 000
     * ms.
     */
    private fun waitForText(text: String) =
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun findsPersonChatAndMessageAndOpensEach() {
        val me = app.signIn("Irina")
        StubPeer("Kirill").use { kirill ->
            val dmId = kirill.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            val msgId = kirill.call("send_message", "chat_id" to dmId, "text" to "Завтра в горы")["message"]!!
                .jsonObject["id"]!!.jsonPrimitive.content
            // Group creation returns chat_id at the top level of the response, while create_chat
            // nests the id inside a chat object.
            val groupId = kirill.call("create_group_chat", "chat_type" to "group", "name" to "Походы")["chat_id"]!!.jsonPrimitive.content
            kirill.call("add_chat_member", "chat_id" to groupId, "user_id" to me)
            // Each callback appends a list of its own arguments, so the list length shows how many
            // opens happened and the list's size shows which callback fired.
            val opened = mutableListOf<List<String>>()
            app.show {
                SearchScreen(
                    onBack = {},
                    onOpenDm = { id, username -> opened += listOf(id, username) },
                    onOpenChat = { id, name, type -> opened += listOf(id, name, type) },
                    onOpenChatAtMessage = { id, name, type, mid -> opened += listOf(id, name, type, mid) },
                )
            }
            // A one-letter query shows a prompt instead of results; assertExists checks for it at
            // once, without waiting.
            search("k")
            app.compose.onNodeWithText("Введите имя для поиска").assertExists()
            search("kiri")
            waitForText("Kirill")
            app.compose.onNodeWithText("Kirill").performClick()
            app.compose.waitUntil(10_000) { opened.size == 1 }
            // The people tab opens a direct chat and passes the peer's email as the username,
            // built the same way AppRule builds it.
            assertEquals(listOf(dmId, AppRule.email("Kirill")), opened[0])

            app.compose.onNodeWithText("Чаты").performClick()
            search("поход")
            waitForText("Походы")
            app.compose.onNodeWithText("Походы").performClick()
            // A group result passes id, name and type; this assertion runs right after the click
            // with no wait, so this callback must fire synchronously.
            assertEquals(listOf(groupId, "Походы", "group"), opened[1])

            app.compose.onNodeWithText("Сообщения").performClick()
            search("горы")
            waitForText("Завтра в горы")
            app.compose.onNodeWithText("Завтра в горы").performClick()
            app.compose.waitUntil(10_000) { opened.size == 3 }
            // A message hit opens its chat at that message; for the direct chat, the name passed
            // is the peer's display name and the type is direct.
            assertEquals(listOf(dmId, "Kirill", "direct", msgId), opened[2])
            // The peer still has only its two chats, the direct one and the group, so none of the
            // three opens created a further chat with it.
            assertEquals(2, kirill.call("get_chats")["chats"]!!.jsonArray.size)
        }
    }

    /**
     * The typed query survives a tab switch: the chats tab searches it without any retyping.
     */
    @Test
    fun anotherTabSearchesTheQueryAlreadyTyped() {
        val me = app.signIn("Nina")
        StubPeer("Olen").use { olen ->
            val groupId = olen.call("create_group_chat", "chat_type" to "group", "name" to "Olen club")["chat_id"]!!.jsonPrimitive.content
            olen.call("add_chat_member", "chat_id" to groupId, "user_id" to me)
            app.show { SearchScreen(onBack = {}, onOpenDm = { _, _ -> }, onOpenChat = { _, _, _ -> }, onOpenChatAtMessage = { _, _, _, _ -> }) }
            search("olen")
            // Waits for the people result first, so the tab switch happens only after the first
            // tab has run its search.
            waitForText("Olen")
            app.compose.onNodeWithText("Чаты").performClick()
            waitForText("Olen club")
        }
    }
}
