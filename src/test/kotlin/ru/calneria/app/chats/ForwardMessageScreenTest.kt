/*
 * Tests the forward screen with a DM started by a stub peer as the source and a group the
 * signed-in user creates through ApiEndpoints as the target. The screen is shown on its own; the
 * test picks targets, sends, waits for onBack and then reads both chats back from the API. Tapping
 * the source chat does not count as a pick, so only the group gets the copy.
 */
package ru.calneria.app.chats

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.chats.ForwardMessageScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ForwardMessageScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    @Test
    fun forwardsMessageToAnotherChatButNotToItsOwn() {
        val me = app.signIn("Sasha")
        StubPeer("Tanya").use { tanya ->
            val dmId = tanya.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            val msgId = tanya.call("send_message", "chat_id" to dmId, "text" to "Встреча в 7")["message"]!!.jsonObject["id"]!!.jsonPrimitive.content
            // createGroupChat returns the new chat's id, used later to read what arrived.
            val groupId = runBlocking { ApiEndpoints.createGroupChat("group", "Соседи") }
            var closed = false
            app.show { ForwardMessageScreen(sourceChatId = dmId, messageId = msgId, onBack = { closed = true }) }
            // The group's row in the target list shows that the chat list has loaded.
            app.eventually { app.compose.onAllNodesWithText("Соседи").fetchSemanticsNodes().isNotEmpty() }
            // Nothing is picked yet, so send is disabled.
            app.compose.onNodeWithText("Отправить").assertIsNotEnabled()
            app.compose.onNodeWithText("Tanya").performClick()
            // Tapping the source chat leaves the prompt in place, so it was not picked.
            app.compose.onNodeWithText("Выберите чаты").assertExists()
            app.compose.onNodeWithText("Соседи").performClick()
            // After picking the group the counter reads exactly one.
            app.compose.onNodeWithText("Выбрано: 1").assertExists()
            app.compose.onNodeWithText("Отправить").performClick()
            // The screen calls onBack once forwarding is done, which sets closed.
            app.eventually { closed }
            val forwarded = runBlocking { ApiEndpoints.getMessages(groupId) }
            assertEquals(listOf("Встреча в 7"), forwarded.map { it.text })
            // The source DM still holds only its one original message, so nothing was forwarded
            // into it.
            assertTrue(runBlocking { ApiEndpoints.getMessages(dmId) }.size == 1)
        }
    }
}
