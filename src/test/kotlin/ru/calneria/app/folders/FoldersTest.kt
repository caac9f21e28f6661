/*
 * Exercises chat folders, interest topics and content folders under Robolectric against a shared
 * stub server. Chat folders are read back with a raw get_folders request on the transport, while
 * chats and folders are seeded over TransportManager.api before a screen is shown. Two tests open
 * the folder editor before FoldersRepository has the folder list. One checks that the fields fill
 * in once reload() delivers the list; the other checks that saving in that window leaves the
 * stored name as it was. Screens that navigate are hosted in a small NavHost built inside the
 * test.
 */
package ru.calneria.app.folders

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickIcon
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.setText
import ru.calneria.app.testing.stopClock
import ru.calneria.app.testing.textFields
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.content_folders.ContentFolderFeedScreen
import ru.calneria.app.ui.content_folders.ContentFoldersScreen
import ru.calneria.app.ui.folders.FolderEditorScreen
import ru.calneria.app.ui.folders.FoldersListScreen
import ru.calneria.app.ui.interests.InterestsPickerScreen
import ru.calneria.app.ui.interests.InterestsPickerViewModel

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class FoldersTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Sends get_folders with an empty payload and returns the folders array as objects; it throws
     * if the payload has no folders key.
     */
    private fun folders(): List<JsonObject> =
        runBlocking { TransportManager.transport.sendRequest("get_folders", buildJsonObject {}) }.payload["folders"]!!.jsonArray.map { it.jsonObject }

    /**
     * Creates a group chat with the given name and an empty member list, and returns its id from
     * the reply's chat object.
     */
    private fun groupChat(name: String): String = runBlocking {
        TransportManager.api.createChat("group", null, name, emptyList())
    }["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content

    @Test
    fun newFolderKeepsTheChatsPickedBeforeItsFirstSave() {
        app.signIn("Alex")
        val chatId = groupChat("Проект")
        app.show { FolderEditorScreen(folderId = null, onBack = {}) }
        // The first editable node is the folder name; for a new folder it starts empty, so the
        // typed text becomes the whole name.
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Работа")
        // The chat is picked before the folder has ever been saved, which is the case this test
        // guards.
        app.clickText("Добавить чат в список")
        app.clickText("Проект")
        app.waitText("Проект")
        app.clickText("Сохранить")
        // Waits for the save to reach the server. single() then fails unless exactly one folder
        // exists, and include_chats must hold just the picked chat.
        app.waitFor { folders().isNotEmpty() }
        val rules = folders().single()["rules"]!!.jsonObject
        assertEquals(listOf(chatId), rules["include_chats"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals("Работа", folders().single()["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun editorFillsInWhenTheFolderListArrivesLate() {
        app.signIn("Boris")
        val id = runBlocking { TransportManager.api.createFolder("Семья", "Home", buildJsonObject {}) }["folder"]!!
            .jsonObject["id"]!!.jsonPrimitive.content
        app.show { FolderEditorScreen(folderId = id, onBack = {}) }
        // The reload runs only after the editor is on screen, so the folder list reaches an editor
        // that has already started empty.
        runBlocking { FoldersRepository.reload() }
        // Requires an editable node holding Семья, so the name must land in the text field, not
        // just appear as a title.
        app.waitFor { app.compose.onAllNodes(hasText("Семья") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun saveBeforeTheFolderListArrivesLeavesTheFolderAsItIs() {
        app.signIn("Dina")
        val id = runBlocking { TransportManager.api.createFolder("Дача", null, buildJsonObject {}) }["folder"]!!
            .jsonObject["id"]!!.jsonPrimitive.content
        app.show { FolderEditorScreen(folderId = id, onBack = {}) }
        // Saves while the editor still has no folder data. waitForIdle lets that save finish
        // before the list is reloaded.
        app.clickText("Сохранить")
        app.compose.waitForIdle()
        runBlocking { FoldersRepository.reload() }
        app.waitFor { app.compose.onAllNodes(hasText("Дача") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // The stored name is still Дача, so the early save did not overwrite it.
        assertEquals("Дача", folders().single()["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun foldersAreReorderedFromTheList() {
        app.signIn("Clara")
        // Folders are created in the order Первая, Вторая, which is the order the server starts
        // with.
        for (name in listOf("Первая", "Вторая")) runBlocking { TransportManager.api.createFolder(name, null, buildJsonObject {}) }
        app.show { FoldersListScreen(onBackClick = {}, onFolderEdit = {}, onCreateNew = {}) }
        app.waitText("Вторая")
        // The arrow tapped here has to move Первая down, since the only order accepted next is
        // Вторая, Первая.
        app.clickText("↓")
        // Polls the server's order, not the screen's, so the move must have been saved.
        app.waitFor { folders().map { it["name"]!!.jsonPrimitive.content } == listOf("Вторая", "Первая") }
    }

    @Test
    fun interestsNeedTenTopicsBeforeSaving() {
        app.signIn("Dasha")
        // The interests picker needs a NavController. The host starts on a plain home text, and
        // the effect navigates to the picker once, so a successful save can return to Главная.
        app.show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "home") {
                composable("home") { Text("Главная") }
                composable("interests") { InterestsPickerScreen(InterestsPickerViewModel.Mode.USER, nav) }
            }
            androidx.compose.runtime.LaunchedEffect(Unit) { nav.navigate("interests") }
        }
        // Nine topics, one fewer than the minimum the picker demands.
        val topics = listOf("Технологии", "Наука", "Музыка", "Кино", "Книги", "Спорт", "Путешествия", "Еда", "Игры")
        for (t in topics) app.clickText(t)
        app.clickText("Сохранить")
        // The refusal names the current count, 9 here.
        app.waitText("Выберите минимум 10 тем (сейчас 9).")
        app.clickText("Искусство")
        app.clickText("Сохранить")
        app.waitText("Главная")
        // After the tenth topic the save goes through, and the server holds exactly 10 topic ids.
        assertEquals(10, runBlocking { TransportManager.api.interestsListUser() }["topic_ids"]!!.jsonArray.size)
    }

    @Test
    fun contentFolderShowsItsFeed() {
        app.signIn("Egor")
        val chatId = groupChat("Новости района")
        runBlocking { TransportManager.api.sendMessage(chatId, "Завтра субботник", null, "m1", false) }
        // A content folder is created with the group chat as its only item, so its feed has one
        // source with one message.
        val folderId = runBlocking { TransportManager.api.folderCreate("Город") }["folder"]!!.jsonObject["id"]!!.jsonPrimitive.content
        runBlocking { TransportManager.api.folderAddItem(folderId, "group", chatId) }
        app.show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "list") {
                composable("list") { ContentFoldersScreen(nav) }
                // The feed route passes folder_id as a path argument; the !! calls throw if the
                // argument is missing.
                composable("content_folder/{folder_id}") { ContentFolderFeedScreen(it.arguments!!.getString("folder_id")!!, nav) }
            }
        }
        app.waitText("Город")
        app.clickText("Город")
        // The feed shows the message's text together with the name of the chat it came from.
        app.waitText("Завтра субботник")
        app.waitText("Новости района")
    }
}
