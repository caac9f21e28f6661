/*
 * Drives ChatInfoScreen for a group owned by the signed-in user, with a stub peer as the second
 * member. All navigation callbacks are no-ops, so only the screen's own actions are exercised.
 * Setup goes straight through ApiEndpoints and TransportManager.api. Each UI action is then
 * checked against the server with app.eventually: muting forever, removing the peer and setting a
 * per-chat nickname.
 */
package ru.calneria.app.chats

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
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
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.ChatInfoScreen

// Tall enough that the info list composes all its cards: scrolling that list never finished here.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w400dp-h2400dp")
class ChatInfoScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    // By part of the text: a member's marks («владелец») gain the role badges once those load.
    private fun shown(text: String) = app.compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // One test: a second test in this class never got idle after the first had typed in a field.
    @Test
    fun ownerSeesMembersMutesChatRemovesMemberAndSetsNickname() {
        val me = app.signIn("Olga")
        StubPeer("Pavel").use { pavel ->
            val chatId = runBlocking {
                ApiEndpoints.createGroupChat("group", "Хор").also {
                    ApiEndpoints.addChatMember(it, pavel.userId)
                    TransportManager.api.setChatSettingAllowPerChatNickname(it, true)
                }
            }
            app.show {
                ChatInfoScreen(
                    chatId, "Хор", "group", onBack = {}, onUserClick = { _, _ -> }, onMediaGallery = { _, _ -> },
                    onChatRoles = {}, onChatAdminLog = {}, onChatBans = {}, onChatMutes = {}, onChatSettings = {},
                    onSubscriptionsOutgoing = {}, onSubscriptionsIncoming = {},
                )
            }
            // The members and the chat's owner come from separate loads.
            app.eventually { listOf("Участники: 2", "Olga (вы)", "владелец", "Никнейм в чате").all(::shown) }
            // Choosing «Навсегда» under «Звук» mutes with no end; the server's mute status is
            // polled until muted is true.
            app.compose.onNodeWithText("Звук").performClick()
            app.compose.onNodeWithText("Навсегда").performClick()
            app.eventually { runBlocking { ApiEndpoints.getMuteStatus(chatId).muted } }

            // The first remove button is used, and the check below then expects Pavel gone with
            // only the owner's id left among the members.
            app.compose.onAllNodesWithContentDescription("Удалить из чата")[0].performClick()
            app.compose.onNodeWithText("Удалить из чата?").assertExists()
            app.compose.onNodeWithText("Удалить").performClick()
            app.eventually { shown("Участники: 1") }
            assertEquals(listOf(me), runBlocking { ApiEndpoints.getChatMembers(chatId) }.map { it.userId })

            // onNode fails when more than one node matches, so this relies on the nickname field
            // being the only node that accepts text input.
            app.compose.onNode(hasSetTextAction()).performTextInput("Альт")
            app.compose.onNodeWithText("Сохранить").performClick()
            // getChatInfo returns raw JSON; the safe calls give null while per_chat_nickname is
            // absent, so polling continues instead of throwing.
            app.eventually { runBlocking { TransportManager.api.getChatInfo(chatId) }["per_chat_nickname"]?.jsonPrimitive?.content == "Альт" }
        }
    }
}
