/*
 * Takes one invite link through its whole life: create it with a use limit and an expiry, let a
 * peer join with its token, view who joined, then revoke it and see the peer's next join refused.
 * AppRule is given a StandardTestDispatcher and wraps PollingServiceRule. The create dialog's
 * options sit in a scrollable list, so each choice is reached by scrolling that list to an index
 * first.
 */
package ru.calneria.app.chats.invites

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.calneria.app.chats.admin.AdminFixtures
import ru.calneria.app.chats.admin.confirm
import ru.calneria.app.chats.admin.waitFor
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.ChatAdminNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
class InviteLinksTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    // The uses dialog's request resumed on the transport's thread at times never showed its answer.
    private val app = AppRule(StandardTestDispatcher())
    /**
     * The app rule is outermost, so PollingServiceRule starts after the app is set up and stops
     * before it is torn down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    /** The create dialog's list: its items by index, as CreateInviteLinkDialog lays them out. */
    private fun options() = ui.onAllNodes(hasScrollToIndexAction()).onLast()

    @Test
    fun createALinkAPeerJoinsWithItThenRevoke() {
        app.signIn("Olga")
        val chat = AdminFixtures.group("Клуб")
        app.show { ChatAdminNavHost("inviteLinks/$chat") }
        ui.waitFor("У этого чата пока нет инвайт-ссылок.")
        // Looked up in the unmerged tree; the later taps on "Создать" take the last match instead.
        ui.onNodeWithText("Создать", useUnmergedTree = true).performClick()
        ui.waitFor("Создать ссылку-приглашение")
        // A custom expiry without a picked date is refused.
        options().performScrollToIndex(16)
        ui.waitFor("Своё время")
        ui.onNodeWithText("Своё время").performClick()
        // The last "Создать" match is the dialog's button, because the screen's own button has the
        // same text.
        ui.onAllNodesWithText("Создать").onLast().performClick()
        ui.waitFor("Выберите дату и время.")
        options().performScrollToIndex(13)
        ui.waitFor("7 дней")
        ui.onNodeWithText("7 дней").performClick()
        options().performScrollToIndex(3)
        // The limit of 5 sits at index 3; the "Использовано: 0 / 5" text awaited below shows it
        // was applied.
        ui.waitFor("5")
        ui.onNodeWithText("5").performClick()
        ui.onAllNodesWithText("Создать").onLast().performClick()
        ui.waitFor("Использовано: 0 / 5")
        // The token is read from the server's list, and single also checks that only one link
        // exists.
        val token = runBlocking { ApiEndpoints.inviteLinkList(chat) }.single().token
        StubPeer("Petr").use { petr ->
            assertEquals("joined", petr.call("invite_link_join", "link_token" to token)["status"]!!.jsonPrimitive.content)
            ui.waitFor("Кто вошёл (1)")
            ui.onNodeWithText("Кто вошёл (1)").performClick()
            ui.waitFor("вступил")
            ui.onNodeWithText("Petr").assertExists()
            // Closes the joined-users dialog before revoking.
            ui.onNodeWithText("Закрыть").performClick()
            ui.onNodeWithText("Отозвать").performClick()
            ui.confirm("Отозвать")
            ui.waitFor("Ссылка отозвана")
            ui.waitFor("Отозвана")
            // After revoking, the same token returns an INVITE_REVOKED error instead of a join.
            assertEquals("INVITE_REVOKED", petr.call("invite_link_join", "link_token" to token)["error"]!!.jsonPrimitive.content)
        }
    }
}
