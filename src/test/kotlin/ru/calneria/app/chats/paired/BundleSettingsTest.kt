/*
 * Walks one group through the whole life of a paired chat on the bundle settings screen: attach a
 * private one, open it to a role, freeze it, then delete it after a wrong password is refused.
 * Screen texts act as sync points between steps. Server state is checked through ApiEndpoints and
 * the peer's own event stream where the screen alone cannot show it. One StubServerRule serves
 * every test of the class. For each test, RuleChain starts AppRule first and stops it last, with
 * PollingServiceRule running inside it.
 */
package ru.calneria.app.chats.paired

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class BundleSettingsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    /** The settings, freeze and delete buttons of the paired chat row named [name], in that order. */
    private fun rowButton(name: String, index: Int) = ui.onAllNodes(hasClickAction() and hasAnySibling(hasText(name)))[index]

    @Test
    fun attachAPrivatePairedChatShowItToARoleFreezeAndDelete() {
        app.signIn("Olga")
        StubPeer("Petr").use { petr ->
            val chat = AdminFixtures.group("Клуб", petr.userId)
            val role = AdminFixtures.grant(chat, petr.userId, "moderator")
            app.show { ChatAdminNavHost("bundleSettings/$chat") }
            ui.waitFor("Парных чатов пока нет.")
            // The label is searched in the unmerged tree, where it is a node of its own even if
            // its button merges it.
            ui.onNodeWithText("Добавить парный чат", useUnmergedTree = true).performClick()
            ui.onNode(hasSetTextAction()).performTextInput("Закулисье")
            // This is the dialog's only toggleable control, and the isPrivate check below relies
            // on this click.
            ui.onNode(isToggleable()).performClick()
            ui.onNodeWithText("Прикрепить").performClick()
            ui.waitFor("Парный чат «Закулисье» прикреплён")
            ui.waitFor("Парные чаты (1/5 активных)")
            // single() fails unless the server lists exactly one paired chat for the group.
            val paired = runBlocking { ApiEndpoints.pairedList(chat) }.single()
            assertTrue(paired.isPrivate)

            rowButton("Закулисье", 0).performClick()
            ui.waitFor("moderator")
            ui.onNodeWithText("moderator").performClick()
            // Petr holds the role, so he is let into the paired chat.
            generateSequence { petr.event("added_to_chat")["chat_id"]!!.jsonPrimitive.content }.first { it == paired.pairedChatId }
            assertEquals(listOf(role), runBlocking { ApiEndpoints.pairedGetVisibilityRoles(paired.pairedChatId) })
            ui.onNodeWithContentDescription("Назад").performClick()

            ui.waitFor("Закулисье")
            rowButton("Закулисье", 1).performClick()
            ui.onNodeWithText("Заморозить").performClick()
            ui.waitFor("Парный чат заморожен")
            ui.waitFor("Заморожен")
            // A wrong password keeps the chat.
            rowButton("Закулисье", 2).performClick()
            ui.onNode(hasSetTextAction()).performTextInput("wrong")
            ui.onNodeWithText("Удалить").performClick()
            ui.waitFor("Удаление отменено: Неверный пароль")
            rowButton("Закулисье", 2).performClick()
            ui.onNode(hasSetTextAction()).performTextInput(AppRule.PASSWORD)
            ui.onNodeWithText("Удалить").performClick()
            ui.waitFor("Парный чат удалён")
            ui.waitFor("Парных чатов пока нет.")
        }
    }
}
