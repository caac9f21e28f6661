/*
 * Checks the chat settings screen from two sides. An owner sees a peer's rename live, switches the
 * privacy mode, and reaches the bundle tab's roles, ban list and paired-chat entry. A plain member
 * gets neither the bundle tab nor a save button. Privacy is confirmed on the server, not on
 * screen, by polling getChatInfoExtended. Both tests share the class-wide stub server and a
 * per-test AppRule with the polling rule inside it.
 */
package ru.calneria.app.chats.settings

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class ChatSettingsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    @Test
    fun ownerChangesPrivacySeesAPeersRenameAndOpensTheBundle() {
        app.signIn("Olga")
        StubPeer("Vera").use { vera ->
            val chat = AdminFixtures.group("Клуб", vera.userId)
            // Gives the peer the change_chat_settings right, which its rename call below depends
            // on.
            AdminFixtures.grant(chat, vera.userId, "editor", "change_chat_settings")
            app.show { ChatAdminNavHost("chatSettings/$chat?chatName=Клуб") }
            ui.waitFor("Аватар и описание")
            // The peer renames the chat while the screen is open, so the new name must arrive as a
            // live update.
            vera.call("update_chat_name", "chat_id" to chat, "name" to "Клуб знатоков")
            ui.waitFor("Клуб знатоков")
            // The list is lazy, so the option has to be scrolled into the tree before it can be
            // found and clicked.
            ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Открытый с одобрением заявок"))
            ui.onNodeWithText("Открытый с одобрением заявок").performClick()
            // Polls the server for up to 20 000 ms until privacy_mode reads public_moderated.
            ui.waitUntil(20_000) {
                runBlocking { ApiEndpoints.getChatInfoExtended(chat) }["privacy_mode"]!!.jsonPrimitive.content == "public_moderated"
            }
            ui.onNodeWithText("🔗 Связка").performClick()
            ui.waitFor("Роли")
            ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Открыть список банов"))
            // A fresh group has no bans, so the counter and the list header both show zero.
            ui.waitFor("Забанено: 0")
            ui.onNodeWithText("Открыть список банов").performClick()
            ui.waitFor("Баны (0)")
            ui.onNodeWithText("←").performClick()
            // A paired chat is attached on the bundle settings screen.
            ui.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Прицепить парный"))
            ui.onNodeWithText("Прицепить парный", useUnmergedTree = true).performClick()
            ui.waitFor("Связка чатов")
        }
    }

    @Test
    fun aMemberWithoutRightsGetsNoBundleTabAndNoSave() {
        app.signIn("Petr").let { petrId ->
            StubPeer("Oksana").use { olga ->
                val chat = olga.call("create_chat", "type" to "group", "name" to "Клуб")["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
                assertEquals(true, olga.call("add_chat_member", "chat_id" to chat, "user_id" to petrId)["ok"]!!.jsonPrimitive.content.toBoolean())
                app.show { ChatAdminNavHost("chatSettings/$chat?chatName=Клуб") }
                ui.waitFor("Аватар и описание")
                // These checks run only after the screen has loaded, so absence means the element
                // is hidden, not merely not yet drawn.
                ui.onNodeWithText("🔗 Связка").assertDoesNotExist()
                ui.onNodeWithText("Сохранить").assertDoesNotExist()
            }
        }
    }
}
