/*
 * Runs the whole app against the stub server on port 19095. The app first reaches it through a
 * MainLink and, once that link is cut, through the backup channel the server lists. The signed-in
 * user gets messages in a direct chat from a StubPeer. The test checks that a message sent after
 * the cut still shows up. It also checks that the slow-mode settings report the backup channel as
 * connected and reachable.
 */
package ru.calneria.app.transport

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.MainLink
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

/** The backup channel the server lists, from MainActivity: the main link cut, messages still come. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class BackupChannelFromMainTest {
    companion object {
        // Behind the main link; the channel's relay on the stub's http port reaches it directly.
        @get:ClassRule @JvmStatic val stub = StubServerRule(tcpPort = 19095)
    }

    @get:Rule val app = MainRule()

    private val ui get() = app.compose

    /**
     * MainLink is given the stub's port 19095, and `use` closes it at the end, even when an
     * assertion fails.
     */
    @Test
    fun withTheMainLinkCutTheAppGoesOverTheListedChannelAndSlowModeFindsIt() = MainLink(serverPort = 19095).use { link ->
        app.onboardingDone()
        val me = app.signIn("Roza")
        // The peer connects to 19095 directly, past the link, so cutting the link leaves it
        // connected.
        StubPeer("Timur", port = 19095).use { peer ->
            val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            peer.call("send_message", "chat_id" to chatId, "text" to "До обрыва")
            // The app starts only after the first message is already on the server.
            app.launch()
            app.waitFor("До обрыва")

            link.cut()
            // The second message is sent only once the app reports it is on the backup channel, so
            // it can reach the app by that route alone.
            app.waitUntil { FallbackMode.onBackup.value }
            peer.call("send_message", "chat_id" to chatId, "text" to "По резервному каналу")
            app.waitFor("По резервному каналу")

            ui.onNodeWithContentDescription("Настройки", useUnmergedTree = true).performClick()
            // The slow-mode entry may be off screen, so the scrollable settings list is scrolled
            // to it before the click.
            ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Медленный режим"))
            ui.onNodeWithText("Медленный режим").performClick()
            app.waitFor("Подключён резервный канал связи")
            ui.onNodeWithText("Проверить каналы").performClick()
            app.waitFor("Резервный канал доступен")
        }
    }
}
