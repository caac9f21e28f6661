/*
 * Exercises the chat topics screen with a topic that a peer creates while the screen is open. The
 * owner moves that topic through pinned, unpinned, closed, deleted and restored, and each change
 * shows as a section heading appearing or going away. A second test checks that a pinned topic,
 * once closed, stays under the pinned heading with a reopen button rather than moving to the
 * closed one. The final state is checked on the server through chatTopicsList.
 */
package ru.calneria.app.chats.topics

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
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
import ru.calneria.app.chats.admin.waitGone
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.PollingServiceRule
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.ChatAdminNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    private val app = AppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(PollingServiceRule())
    private val ui get() = app.compose

    @Test
    fun aPeersTopicShowsUpAndIsPinnedUnpinnedClosedDeletedAndRestored() {
        app.signIn("Olga")
        StubPeer("Vera").use { vera ->
            val chat = AdminFixtures.group("Клуб", vera.userId)
            // The create_topics right lets the peer add a topic of its own.
            AdminFixtures.grant(chat, vera.userId, "author", "create_topics")
            app.show { ChatAdminNavHost("chatTopics/$chat") }
            // Waiting for the system section first means the peer's topic arrives after the list
            // has loaded.
            ui.waitFor("Системные")
            vera.call("chat_topic_create", "chat_id" to chat, "name" to "Новости")
            ui.waitFor("Новости")
            // onNodeWithContentDescription needs exactly one match, so the test expects only the
            // peer's topic to carry this button here.
            ui.onNodeWithContentDescription("Закрепить").performClick()
            ui.waitFor("Закреплённые")
            ui.onNodeWithContentDescription("Открепить").performClick()
            ui.waitGone("Закреплённые")
            ui.onNodeWithContentDescription("Закрыть").performClick()
            ui.waitFor("Закрытые")
            ui.onNodeWithContentDescription("Удалить").performClick()
            ui.confirm("Удалить")
            ui.waitGone("Закрытые")
            // Deleted topics are listed on their own tab, opened here to reach the restore button.
            ui.onNodeWithText("Удалённые").performClick()
            ui.waitFor("Новости")
            ui.onNodeWithText("Восстановить").performClick()
            ui.waitUntil(20_000) { runBlocking { ApiEndpoints.chatTopicsList(chat) }.any { it.name == "Новости" && it.state == "active" } }
            // Exactly one non-system topic must remain, so restoring brings back the same topic
            // instead of adding a copy.
            assertEquals(1, runBlocking { ApiEndpoints.chatTopicsList(chat) }.count { !it.isSystem })
        }
    }

    @Test
    fun aPinnedTopicThatIsClosedStaysInThePinnedSection() {
        app.signIn("Inna")
        StubPeer("Lev").use { lev ->
            val chat = AdminFixtures.group("Кружок", lev.userId)
            AdminFixtures.grant(chat, lev.userId, "author", "create_topics")
            app.show { ChatAdminNavHost("chatTopics/$chat") }
            ui.waitFor("Системные")
            lev.call("chat_topic_create", "chat_id" to chat, "name" to "Анонсы")
            ui.waitFor("Анонсы")
            ui.onNodeWithContentDescription("Закрепить").performClick()
            ui.waitFor("Закреплённые")
            ui.onNodeWithContentDescription("Закрыть").performClick()
            // The closed topic is listed once, under the pinned ones, with its reopen button.
            ui.waitUntil(20_000) { ui.onAllNodesWithContentDescription("Открыть").fetchSemanticsNodes().isNotEmpty() }
            ui.onNodeWithText("Закреплённые").assertExists()
            ui.onNodeWithText("Закрытые").assertDoesNotExist()
        }
    }
}
