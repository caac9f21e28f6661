/*
 * Covers join requests in three cases. A peer's request reaches an admin's open list and bell, and
 * is approved. Two requests are rejected in bulk, then a personal restore link is sent. A user
 * submits a request that is refused until the chat's privacy allows it. moderatedGroup gives a
 * group owned by the signed-in user with privacy_mode set to public_moderated. Peers act through
 * StubPeer calls, and their event reads prove that a notification or message reached them.
 */
package ru.calneria.app.chats.join_requests

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calneria.app.chats.admin.AdminFixtures
import ru.calneria.app.chats.admin.waitFor
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.ChatAdminNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.chats.join_requests.JoinBellBadge

@RunWith(RobolectricTestRunner::class)
class JoinRequestsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    /**
     * also runs the settings update and still returns the chat id, so callers get a group already
     * in moderated mode.
     */
    private fun moderatedGroup(): String = AdminFixtures.group("Клуб").also { chat ->
        runBlocking { ApiEndpoints.updateChatSettings(chat, JsonObject(mapOf("privacy_mode" to JsonPrimitive("public_moderated")))) }
    }

    @Test
    fun aPeersRequestArrivesRingsTheBellAndIsApproved() {
        val olga = app.signIn("Olga")
        val chat = moderatedGroup()
        app.show {
            Column {
                // The bell badge and the request list sit in one Column so both can be checked
                // against the same request.
                JoinBellBadge(chat, "group", "public_moderated", olga) {}
                ChatAdminNavHost("joinRequests/$chat/Клуб")
            }
        }
        // The empty state comes first, so the request must arrive while the list is open.
        ui.waitFor("Ожидающих заявок нет.")
        StubPeer("Petr").use { petr ->
            petr.call("join_request_submit", "chat_id" to chat, "message" to "Возьмите меня")
            ui.waitFor("Возьмите меня")
            // The bell is present while the request is pending.
            ui.onNodeWithContentDescription("Заявки на вступление").assertExists()
            // Waits until exactly one node shows the exact text 1, the bell's count after one
            // request.
            ui.waitUntil(20_000) { ui.onAllNodes(hasText("1")).fetchSemanticsNodes().size == 1 }
            ui.onNodeWithText("Одобрить").performClick()
            ui.waitFor("Одобрено и отправлено поздравление")
            // The peer receives added_to_chat for this chat, so the approval actually added it.
            assertEquals(chat, petr.event("added_to_chat")["chat_id"]!!.jsonPrimitive.content)
            ui.waitFor("Одобренные (1)")
        }
    }

    @Test
    fun bulkRejectThenSendARestoreLink() {
        app.signIn("Oksana")
        val chat = moderatedGroup()
        StubPeer("Ivan").use { ivan ->
            StubPeer("Sofia").use { sofia ->
                ivan.call("join_request_submit", "chat_id" to chat)
                sofia.call("join_request_submit", "chat_id" to chat)
                app.show { ChatAdminNavHost("joinRequests/$chat/Клуб") }
                // Both requests are pending before selection mode is entered.
                ui.waitFor("Ожидающие (2)")
                ui.onNodeWithText("Выбрать").performClick()
                // The toggleable nodes are the per-request checkboxes, taken in list order.
                ui.onAllNodes(isToggleable())[0].performClick()
                ui.onAllNodes(isToggleable())[1].performClick()
                ui.waitFor("Выбрано: 2")
                // Takes the last "Отклонить" match, the bulk action shown once two are selected.
                ui.onAllNodesWithText("Отклонить").onLast().performClick()
                // The result line counts two rejected and none failed.
                ui.waitFor("Отклонено: 2, не удалось: 0")
                ui.waitFor("Отклонённые (2)")
                ui.onNodeWithText("Отклонённые (2)").performClick()
                // Only the first rejected request is sent a personal link.
                ui.onAllNodesWithText("Персональная ссылка").onFirst().performClick()
                ui.onNodeWithText("Отправить").performClick()
                ui.waitFor("Ссылка отправлена в DM")
                ui.waitFor("✉ Ссылка отправлена")
                // Each peer waits up to 3 000 ms for a new_message event; runCatching turns a
                // missing event into false, so exactly one peer must have received the link.
                val received = listOf(ivan, sofia).map { runCatching { it.event("new_message", 3_000) }.isSuccess }
                assertEquals(1, received.count { it })
            }
        }
    }

    @Test
    fun submitARequestAfterThePrivacyAllowsIt() {
        // Here the signed-in user is the applicant and the peer owns the group.
        val petrId = app.signIn("Pavel")
        StubPeer("Olesya").use { olga ->
            val chat = olga.call("create_chat", "type" to "group", "name" to "Клуб")["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            lateinit var nav: NavHostController
            // The host starts on a stats route; the controller is captured so later routes can be
            // opened from the test on the UI thread.
            app.show { nav = rememberNavController(); ChatAdminNavHost("topicStats/none", nav) }
            // The route carries the chat id, name and a privacy mode, yet the server still refuses
            // the first submit.
            ui.runOnUiThread { nav.navigate("submitJoinRequest/$chat/Клуб/public_moderated") }
            ui.onNode(hasSetTextAction()).performTextInput("Хочу в клуб")
            ui.onNodeWithText("Отправить заявку").performClick()
            ui.waitFor("В этот чат заявки не принимаются")
            // The peer switches the privacy, and the same form, with its text still typed, is
            // submitted again.
            olga.call("update_chat_settings", "chat_id" to chat, "privacy_mode" to "public_moderated")
            ui.onNodeWithText("Отправить заявку").performClick()
            // Sent, the screen goes back.
            ui.waitFor("Статистика трансляции")
            // The owner receives join_request_received carrying the applicant's user id.
            assertEquals(petrId, olga.event("join_request_received")["user_id"]!!.jsonPrimitive.content)
            // Exactly one pending request, holding the message typed before the first refusal.
            val pending = olga.call("join_request_list", "chat_id" to chat, "status" to "pending")["requests"]!!.jsonArray.single().jsonObject
            assertEquals("Хочу в клуб", pending["message"]!!.jsonPrimitive.content)
            // A non-member who opens the request list sees the server's refusal, not an empty list.
            ui.runOnUiThread { nav.navigate("joinRequests/$chat/Клуб") }
            // The server's NOT_MEMBER error is shown as text on the screen.
            ui.waitFor("Ошибка: NOT_MEMBER")
        }
    }
}
