package ru.calneria.app.chats

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.chats.ChatListScreen
import ru.calneria.app.ui.chats.ChatListViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatListScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    private var opened: Triple<String, String, String>? = null

    private fun showList() = app.show {
        ChatListScreen(
            onChatClick = { id, name, type -> opened = Triple(id, name, type) },
            onMaxNewMessage = {}, onProfileClick = { _, _ -> }, onInfoClick = { _, _, _ -> },
            chatListViewModel = ChatListViewModel(),
        )
    }

    private fun waitForText(text: String) =
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun peerMessageShowsWithUnreadCountAndOpensTheChat() {
        val me = app.signIn("Anna")
        showList()
        waitForText("Нет чатов")
        StubPeer("Boris").use { boris ->
            val chatId = boris.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            boris.call("send_message", "chat_id" to chatId, "text" to "Привет, Анна")
            boris.call("send_message", "chat_id" to chatId, "text" to "Ты тут?")
            waitForText("Ты тут?")
            app.compose.onNodeWithText("Boris").assertExists()
            app.compose.onNodeWithText("2").assertExists()
            app.compose.onNodeWithText("Boris").performClick()
            assertEquals(Triple(chatId, "Boris", "direct"), opened)
        }
    }

    @Test
    fun newChatDialogCreatesGroupAndRowMenuPinsAndDeletes() {
        val me = app.signIn("Vera")
        StubPeer("Gleb").use { gleb ->
            gleb.call("create_chat", "type" to "direct", "user_id" to me)
            showList()
            waitForText("Gleb")
            app.compose.onNodeWithContentDescription("Новый чат").performClick()
            app.compose.onNodeWithText("Группа").performClick()
            app.compose.onNodeWithText("Создать").assertIsNotEnabled()
            app.compose.onNode(hasText("Название группы")).performTextInput("Книжный клуб")
            app.compose.onNodeWithText("Создать").performClick()
            app.compose.waitUntil(10_000) { opened != null }
            assertEquals("Книжный клуб" to "group", opened!!.second to opened!!.third)
            waitForText("Книжный клуб")

            app.compose.onNodeWithText("Gleb").performTouchInput { longClick() }
            app.compose.onNodeWithText("Закрепить").performClick()
            app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("Закреплён").fetchSemanticsNodes().isNotEmpty() }
            app.compose.onNodeWithText("Gleb").performTouchInput { longClick() }
            app.compose.onNodeWithText("Удалить чат").performClick()
            app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("Gleb").fetchSemanticsNodes().isEmpty() }
            assertEquals(0, gleb.call("get_chats")["chats"]!!.jsonArray.size)
        }
    }
}
