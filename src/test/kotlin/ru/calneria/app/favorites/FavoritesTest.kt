/*
 * Drives the favorites screens under Robolectric against a stub server. Each test signs in through
 * AppRule, seeds data over the API or the repositories, shows one composable and clicks through it
 * by visible text. It then checks what the server stored through TransportManager.api rather than
 * trusting the screen. The first test covers search, moving a saved message into a subfolder and
 * opening it in its chat. The second covers the settings screen's offline switch and deleting a
 * subfolder. The stub server is one class rule shared by both tests, while JUnit builds a fresh
 * AppRule for each test.
 */
package ru.calneria.app.favorites

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.repository.FavoritesRepository
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.LooperlessToast
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickIcon
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.setText
import ru.calneria.app.testing.stopClock
import ru.calneria.app.testing.textFields
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitGone
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.favorites.FavoritesScreen
import ru.calneria.app.ui.settings.FavoritesSettingsScreen

/**
 * Every test in the class runs on a 400dp-wide, 1600dp-tall screen, with toasts handled by the
 * LooperlessToast shadow.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LooperlessToast::class], qualifiers = "w400dp-h1600dp")
class FavoritesTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Asks the server for favorites of one kind, ordered by saved_at with every other filter null,
     * and returns the items array as JSON objects. It throws if the reply has no items key.
     */
    private fun favorites(kind: String): List<JsonObject> = runBlocking {
        TransportManager.api.listFavorites(kind, null, null, null, null, null, "saved_at")
    }["items"]!!.jsonArray.map { it.jsonObject }

    @Test
    fun savedMessageIsFoundAndMovedIntoANewSubfolder() {
        // signIn returns Anna's user id, which Boris needs to open a direct chat with her.
        val me = app.signIn("Anna")
        // use closes Boris's connection when the block ends, even if an assertion fails.
        StubPeer("Boris").use { boris ->
            val chatId = boris.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            val msg = boris.call("send_message", "chat_id" to chatId, "text" to "Купить хлеб")["message"]!!.jsonObject
            runBlocking {
                // The message is saved straight through the repository with its id, chat, sender
                // and sent_at (null when the reply lacks it). An empty Покупки subfolder is
                // created for messages, so the screen opens with one item and one folder.
                FavoritesRepository.addItem("message", msg["id"]!!.jsonPrimitive.content, chatId, boris.userId, msg["sent_at"]?.jsonPrimitive?.content)
                FavoritesRepository.createFolder("Покупки", "message")
            }
            var opened = ""
            // The click handler records "chatId/type" and ignores its middle argument, so the end
            // of the test can check which chat was opened.
            app.show { FavoritesScreen(onBack = {}, onChatClick = { id, _, type -> opened = "$id/$type" }) }
            app.waitText("Сообщение")
            // A query matching nothing must empty the list. The next query matches only the
            // message's text, which brings its row back.
            app.textFields().onFirst().setText("нет такого")
            app.waitText("Пусто")
            app.textFields().onFirst().setText("хлеб")
            app.clickText("Сообщение")
            app.clickText("Переместить в подпапку")
            app.waitText("Переместить в")
            app.waitText("Покупки")
            // The dialog's row comes after the sidebar's.
            app.compose.onAllNodesWithText("Покупки", useUnmergedTree = true).onLast().performClick()
            // Waits until the server gives the only saved message a folder id; single() fails if a
            // second item appears.
            app.waitFor { favorites("message").single()["folder_id"] != null }
            // Opening the subfolder from the sidebar must list the moved message inside it.
            app.clickText("Покупки")
            app.waitText("Сообщение")
            app.clickText("Сообщение")
            app.clickText("Открыть в чате")
            // Expects the direct chat created above to be opened, as "chatId/direct".
            app.waitFor { opened == "$chatId/direct" }
        }
    }

    @Test
    fun quotaIsSetAndSubfolderDeletedInSettings() {
        app.signIn("Vera")
        runBlocking { FavoritesRepository.createFolder("Рецепты", "message") }
        app.show { FavoritesSettingsScreen(onBack = {}) }
        app.clickText("Офлайн-доступ")
        // Polls the server's quota until offline_enabled reads "true", so the switch counts only
        // once it is stored and not merely toggled on screen.
        app.waitFor { runBlocking { TransportManager.api.getFavoriteQuota() }["offline_enabled"]?.jsonPrimitive?.content == "true" }
        app.waitText("Рецепты")
        // The trash icon opens a confirmation, and the text button with the same word confirms it.
        app.clickIcon("Удалить")
        app.clickText("Удалить")
        app.waitGone("Рецепты")
        // After the row disappears, the server must hold no favorite folders at all.
        assertTrue(runBlocking { TransportManager.api.listFavoriteFolders() }["folders"]!!.jsonArray.isEmpty())
    }
}
