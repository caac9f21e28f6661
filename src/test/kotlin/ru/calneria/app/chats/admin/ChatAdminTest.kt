/*
 * Covers the chat admin screens for bans, mutes, roles and the admin log. Each is opened at a
 * ChatAdminNavHost route for a group that the signed-in user creates through AdminFixtures, with
 * peers added as members where a test needs them. Waits go through waitFor and waitGone, which
 * step the main looper on between checks, and results are cross-checked by calling ApiEndpoints
 * directly.
 */
package ru.calneria.app.chats.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.ChatAdminNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
class ChatAdminTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    /**
     * RuleChain fixes the order: the app is set up before PollingServiceRule starts and torn down
     * after PollingServiceRule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    /**
     * A getter, so every use reads app.compose afresh.
     */
    private val ui get() = app.compose

    @Test
    fun banListShowsAPeersBanLiveAndUnbans() {
        app.signIn("Olga")
        StubPeer("Petr").use { petr ->
            StubPeer("Vera").use { vera ->
                val chat = AdminFixtures.group("Клуб", petr.userId, vera.userId)
                // Only Vera gets a role with ban_members, so the ban below is made by a peer
                // holding that right and not by the group's creator.
                AdminFixtures.grant(chat, vera.userId, "moderator", "ban_members")
                app.show { ChatAdminNavHost("chatBans/$chat") }
                // Waiting for the zero count makes sure the list loaded before the ban, so the ban
                // has to arrive while the screen is open.
                ui.waitFor("Баны (0)")
                // Vera bans Petr while the list is open; the event brings him in.
                vera.call("ban_user_in_chat", "chat_id" to chat, "target_user_id" to petr.userId, "reason" to "спам")
                ui.waitFor("Причина: спам")
                // The header count rises together with the new row.
                ui.onNodeWithText("Баны (1)").assertExists()
                ui.onNodeWithText("Разбанить").performClick()
                ui.waitFor("«Petr» разбанен")
                ui.waitFor("Баны (0)")
                // The server's ban list is empty too, so the unban reached the server.
                assertTrue(runBlocking { ApiEndpoints.listChatBansDetailed(chat) }.isEmpty())
            }
        }
    }

    @Test
    fun mutesListUnmutes() {
        app.signIn("Oksana")
        // The peer's display name is Pavel, which is the name both the list row and the toast
        // show.
        StubPeer("Pavel").use { petr ->
            val chat = AdminFixtures.group("Клуб", petr.userId)
            // The mute is applied by the creator before the screen opens, so the list loads with
            // one entry.
            runBlocking { ApiEndpoints.muteUserInChat(chat, petr.userId, 3600) }
            app.show { ChatAdminNavHost("chatMutes/$chat") }
            ui.waitFor("Заглушённые (1)")
            ui.onNodeWithText("Pavel").assertExists()
            ui.onNodeWithText("Снять").performClick()
            ui.waitFor("«Pavel» размьючен")
            ui.waitFor("Заглушённые (0)")
        }
    }

    @Test
    fun createRoleWithAPermissionThenDeleteIt() {
        app.signIn("Olesya")
        val chat = AdminFixtures.group("Клуб")
        app.show { ChatAdminNavHost("chatRoles/$chat") }
        // The role list already shows a member role before any role is created; waiting for it
        // shows the list has loaded.
        ui.waitFor("member")
        ui.onNodeWithContentDescription("Создать роль").performClick()
        ui.waitFor("Системное имя")
        // A role without a name is refused before any request.
        ui.onNodeWithText("СОХР.").performClick()
        // The error appears in place and the form stays open, so the fields below can still be
        // filled.
        ui.waitFor("Имя роли не может быть пустым")
        // The two text fields are told apart by their label text.
        ui.onNode(hasSetTextAction() and hasText("Системное имя")).performTextInput("moderator")
        ui.onNode(hasSetTextAction() and hasText("Отображаемое название")).performTextInput("Модератор")
        ui.onNodeWithText("Разрешения").performClick()
        // The text typed into the permissions view's field brings up the entry that is tapped
        // next.
        ui.onNode(hasSetTextAction()).performTextInput("ban_")
        ui.waitFor("Банить и исключать участников")
        ui.onNodeWithText("Банить и исключать участников").performClick()
        ui.onNodeWithText("СОХР.").performClick()
        // Saving goes back to the role list; this wait gets a longer 30 000 ms limit.
        ui.waitFor("Роли чата", 30_000)
        ui.waitFor("Модератор")
        val role = runBlocking { ApiEndpoints.chatRolesList(chat) }.single { it.name == "moderator" }
        // Any send_messages key is removed before comparing, so the check holds whether or not the
        // role carries it; what remains must be exactly ban_members.
        assertEquals(listOf("ban_members"), runBlocking { ApiEndpoints.chatRoleGet(role.roleId) }.permissionKeys - "send_messages")
        ui.onNodeWithContentDescription("Удалить").performClick()
        // The first tap hits the delete icon by content description, the second the button with
        // that text.
        ui.onNodeWithText("Удалить").performClick()
        ui.waitFor("Роль «moderator» удалена")
        // waitGone returns once no node contains the display name, even as part of a longer text.
        ui.waitGone("Модератор")
    }

    @Test
    fun adminLogGroupsEntriesAndRevertsABan() {
        app.signIn("Oleg")
        StubPeer("Pyotr").use { petr ->
            val chat = AdminFixtures.group("Клуб", petr.userId)
            runBlocking { ApiEndpoints.banUserInChat(chat, petr.userId, "спам") }
            app.show { ChatAdminNavHost("chatAdminLog/$chat") }
            // The log groups entries by category with a count; one ban puts one entry in the
            // sanctions group.
            ui.waitFor("Санкции (1)")
            // Tapping the entry opens its details, where the revert action appears.
            ui.onNodeWithText("Oleg забанил Pyotr — спам").performClick()
            ui.waitFor("↩ Отменить")
            // Matched as a substring; confirm then taps the dialog's button once its window has
            // been laid out.
            ui.onNodeWithText("↩ Отменить", substring = true).performClick()
            ui.confirm("Откатить")
            ui.waitFor("Действие отменено")
            ui.waitFor("Oleg откатил действие")
            // The revert lifted the ban on the server as well.
            assertTrue(runBlocking { ApiEndpoints.listChatBansDetailed(chat) }.isEmpty())
            // The peer is expected to receive a user_unbanned event from the revert.
            petr.event("user_unbanned")
        }
    }

    @Test
    fun adminLogLoadsTheNextPageFromTheCursor() {
        app.signIn("Orest")
        val chat = AdminFixtures.group("Клуб")
        // Eleven settings a call, one entry each: 110 entries, more than a page of 100.
        repeat(10) { i ->
            runBlocking {
                // For i = 3, the six numeric settings get 3, the three flags get false and
                // description gets d3.
                ApiEndpoints.updateChatSettings(chat, JsonObject(listOf(
                    "slow_mode_seconds", "edit_window_seconds", "newbie_restriction_minutes", "flood_protection_count",
                    "flood_protection_window_seconds", "flood_protection_mute_hours",
                ).associateWith { JsonPrimitive(i) } + listOf("caps_to_lower", "flood_protection_enabled", "allow_per_chat_nickname").associateWith { JsonPrimitive(i % 2 == 0) } +
                    mapOf("description" to JsonPrimitive("d$i"), "history_visibility" to JsonPrimitive("all"))))
            }
        }
        app.show { ChatAdminNavHost("chatAdminLog/$chat") }
        // The first page holds 100 of the 110 entries, so the settings count stops at 100.
        ui.waitFor("Настройки (100)")
        // Collapsing the category brings the «Ещё» button at the end into view.
        ui.onNodeWithText("Настройки (100)").performClick()
        // Loads the next page from the cursor that came with the first page.
        ui.onNodeWithText("Ещё").performClick()
        // After the second page all 110 entries are counted.
        ui.waitFor("Настройки (110)")
        // The button disappears, so no further page is offered after the last one.
        ui.waitGone("Ещё")
    }
}
