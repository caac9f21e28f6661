/*
 * Takes one user through the sticker-pack manager: create a pack, rename it, try to add a sticker
 * by an unknown file id, then delete the pack. Each UI step is confirmed on screen with
 * app.eventually. Steps that change data are also cross-checked through myPackNames, which lists
 * the signed-in user's packs from the server by name.
 */
package ru.calneria.app.chats

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.testing.MainThreadAppRule
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.StickerPackManagerScreen

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StickerPackManagerScreenTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = MainThreadAppRule()

    /**
     * Exact-text check over the merged tree that returns false instead of failing, so
     * app.eventually can retry it.
     */
    private fun shown(text: String) = app.compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Blocks on the API call and keeps only each pack's name, in the order the server returns
     * them.
     */
    private fun myPackNames() = runBlocking { TransportManager.api.listMyStickerPacks() }["packs"]!!.jsonArray
        .map { it.jsonObject["name"]!!.jsonPrimitive.content }

    @Test
    fun createsRenamesAndDeletesAPackAndReportsAnUnknownStickerFile() {
        app.signIn("Lena")
        app.show { StickerPackManagerScreen(onBack = {}) }
        // The empty-state text proves the first load finished before anything is created.
        app.eventually { shown("Паков пока нет") }

        app.compose.onNodeWithContentDescription("Создать пак").performClick()
        app.compose.onNodeWithText("Сохранить").assertExists()
        app.compose.onNode(hasSetTextAction()).performTextInput("Коты")
        app.compose.onNodeWithText("Сохранить").performClick()
        // Both conditions must hold: the new pack's name is shown and "Новый пак" is no longer on
        // screen.
        app.eventually { shown("Коты") && !shown("Новый пак") }

        app.compose.onNodeWithContentDescription("Переименовать").performClick()
        // The rename field starts out holding the current name, so it is found by that text and
        // cleared before the new name is typed.
        app.compose.onNode(hasSetTextAction() and hasText("Коты")).performTextClearance()
        app.compose.onNode(hasSetTextAction()).performTextInput("Кошки")
        app.compose.onNodeWithText("Сохранить").performClick()
        app.eventually { shown("Кошки") && !shown("Переименовать пак") }
        // Exactly one pack on the server, under the new name, so the rename did not add a second
        // pack.
        assertEquals(listOf("Кошки"), myPackNames())

        // A file id the user has no file under: the server refuses, the dialog stays for a retry.
        app.compose.onNodeWithText("+ Стикер").performClick()
        // The sticker dialog's field is picked by its label text instead of being the only
        // editable node.
        app.compose.onNode(hasSetTextAction() and hasText("ID файла")).performTextInput("no-such-file")
        app.compose.onNodeWithText("Добавить").performClick()
        app.eventually { ShadowToast.getTextOfLatestToast() == "Ошибка: FILE_NOT_FOUND" }
        // Asserted after the toast, so the dialog is known to have outlived the failed request.
        app.compose.onNodeWithText("Стикер в «Кошки»").assertExists()
        app.compose.onNodeWithText("Отмена").performClick()

        app.compose.onNodeWithContentDescription("Удалить").performClick()
        // The prompt names the pack; the following tap on "Удалить" hits the button found by its
        // text, not the icon found by content description.
        app.compose.onNodeWithText("Удалить пак «Кошки»?").assertExists()
        app.compose.onNodeWithText("Удалить").performClick()
        app.eventually { shown("Паков пока нет") }
        // Server-side check that the pack is really gone.
        assertEquals(emptyList<String>(), myPackNames())
    }
}
