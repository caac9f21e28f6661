package ru.calneria.app.chats

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.chats.ChatInfoScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatInfoScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    private fun show(chatId: String, name: String, type: String) = app.show {
        ChatInfoScreen(
            chatId, name, type, onBack = {}, onUserClick = { _, _ -> }, onMediaGallery = { _, _ -> },
            onChatRoles = {}, onChatAdminLog = {}, onChatBans = {}, onChatMutes = {}, onChatSettings = {},
            onSubscriptionsOutgoing = {}, onSubscriptionsIncoming = {},
        )
    }

    /** Waits (at most ~10 s) for [condition], letting the screen take the server's answers meanwhile. */
    private fun eventually(condition: () -> Boolean) {
        repeat(100) {
            // A coroutine that a click queued on the test dispatcher runs when the clock moves.
            app.compose.mainClock.advanceTimeByFrame()
            app.compose.waitForIdle()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }

    private fun waitForText(text: String) = eventually { app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Swipes the info list up until [text] is shown (items appear as the loads finish). */
    private fun scrollTo(text: String) {
        repeat(50) {
            if (app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) {
                app.compose.onNodeWithText(text).performScrollTo()
                return
            }
            app.compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
            Thread.sleep(100)
        }
        app.compose.onNodeWithText(text).assertExists()
    }

    private fun members(peer: StubPeer, chatId: String) =
        peer.call("get_chat_members", "chat_id" to chatId)["members"]!!.jsonArray.map { it.jsonObject["display_name"]!!.jsonPrimitive.content }.toSet()

    @Test
    fun memberSeesMembersMutesAndSetsNicknameWhenAllowed() {
        val me = app.signIn("Lena")
        StubPeer("Max").use { max ->
            val chatId = max.call("create_chat", "type" to "group", "name" to "Хор")["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            max.call("add_chat_member", "chat_id" to chatId, "user_id" to me)
            max.call("set_chat_setting_allow_per_chat_nickname", "chat_id" to chatId, "allow_per_chat_nickname" to true)
            show(chatId, "Хор", "group")
            scrollTo("Звук")
            app.compose.onNodeWithText("Звук").performClick()
            app.compose.onNodeWithText("Навсегда").performClick()
            eventually { runBlocking { ApiEndpoints.getMuteStatus(chatId).muted } }

            scrollTo("Никнейм в чате")
            app.compose.onNode(hasSetTextAction()).performTextInput("Альт")
            scrollTo("Сохранить")
            app.compose.onNodeWithText("Сохранить").performClick()
            eventually { runBlocking { TransportManager.api.getChatInfo(chatId) }["per_chat_nickname"]?.jsonPrimitive?.content == "Альт" }
            assertEquals("Альт", max.event("participant_updated")["per_chat_nickname"]!!.jsonPrimitive.content)

            scrollTo("Участники: 2")
            app.compose.onNodeWithText("Lena (вы)").assertExists()
            app.compose.onNodeWithText("владелец").assertExists()
            scrollTo("Покинуть чат")
            app.compose.onNodeWithText("Покинуть чат").assertExists()
        }
    }

    @Test
    fun ownerAddsAndRemovesMembers() {
        app.signIn("Olga")
        StubPeer("Pavel").use { pavel ->
            StubPeer("Rita").use { rita ->
                val chatId = runBlocking {
                    ApiEndpoints.createGroupChat("group", "Ансамбль").also { ApiEndpoints.addChatMember(it, pavel.userId) }
                }
                show(chatId, "Ансамбль", "group")
                scrollTo("Участники: 2")
                scrollTo("Добавить")
                app.compose.onNodeWithText("Добавить").performClick()
                app.compose.onNode(hasSetTextAction() and hasText("Имя, ник или email")).performTextInput("rita")
                waitForText("Rita")
                app.compose.onNodeWithText("Rita").performClick()
                waitForText("Участники: 3")

                app.compose.onAllNodesWithContentDescription("Удалить из чата")[0].performClick()
                app.compose.onNodeWithText("Удалить из чата?").assertExists()
                app.compose.onNodeWithText("Удалить").performClick()
                scrollTo("Участники: 2")
                assertEquals(setOf("Olga", "Rita"), members(rita, chatId))
                scrollTo("Удалить чат")
            }
        }
    }
}
