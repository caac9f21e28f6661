/*
 * Works the documents area end to end inside AreaNavHost: editing with saved versions, comparing
 * and rolling back, trash and restore, comment threads, sharing, and the action log filter. Most
 * tests start with newDoc, which opens the list and creates an empty document. They then read the
 * new document's id from the navigation back stack for server checks through TransportManager.api.
 * Saving is driven by the Compose test clock: typeBody replaces the body and advances that clock,
 * then polls the server until the expected number of versions exists.
 */
package ru.calneria.app.docs

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.ClassRule
import ru.calneria.app.transport.TransportManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.AreaNavHost
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1600dp")
class DocsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()
    private val ui get() = app.compose
    /**
     * Set inside show's composition, so it can be used only after show has been called.
     */
    private lateinit var nav: NavHostController

    private fun show(start: String) = app.show { nav = rememberNavController(); AreaNavHost(start, nav) }

    /** Waits for [text] outside the text fields (typed text does not count). */
    private fun waitFor(text: String) = app.waitFor(text)

    /** Creates a document from the list and waits for the editor. */
    private fun newDoc() {
        show("docsList")
        waitFor("Документов пока нет")
        ui.onNodeWithContentDescription("Новый").performClick()
        // The editor's empty counter shows that the new document is open.
        waitFor("0 / 1 000 000")
    }

    /**
     * Reads the docId argument of the current back-stack entry; each !! throws if there is no
     * entry or no such argument.
     */
    private val docId get() = nav.currentBackStackEntry!!.arguments!!.getString("docId")!!

    /** Types into the body and lets the 1.5 s save pause pass until the server holds [versions] versions. */
    private fun typeBody(text: String, versions: Int) {
        // The first text field is taken as the body and its whole text is replaced, so each call
        // sets the full body rather than appending to it.
        ui.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
        // Advancing 2 000 ms clears the 1.5 s pause with 500 ms to spare.
        ui.mainClock.advanceTimeBy(2_000)
        ui.waitUntil(10_000) {
            runBlocking { TransportManager.api.docsVersionsList(docId, 10, 0) }["versions"]!!.jsonArray.size == versions
        }
    }

    @Test
    fun editDocumentCompareVersionsAndRollBack() {
        app.signIn("Kira")
        newDoc()
        typeBody("Первая редакция", 1)
        typeBody("Вторая редакция", 2)
        ui.onNodeWithContentDescription("Версии").performClick()
        waitFor("v.2")
        // Selects the first two version rows, filling the selection that is then shown as 2/2.
        ui.onAllNodes(isToggleable())[0].performClick()
        ui.onAllNodes(isToggleable())[1].performClick()
        waitFor("Выбрано: 2/2")
        ui.onNodeWithText("Сравнить").performClick()
        // Both versions are fetched, so the diff shows them instead of "no data".
        waitFor("v.1 (")
        ui.onNodeWithText("Нет данных для сравнения").assertDoesNotExist()
        // A system back press, run on the UI thread, leaves the comparison and returns to the
        // version list.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Выбрано")
        // Clicks the second Restore button; the dialog that follows must name v.1, so that row
        // belongs to the older version.
        ui.onAllNodesWithText("Восстановить")[1].performClick()
        waitFor("Откат на v.1")
        ui.onNodeWithText("Продолжить").performClick()
        ui.onNodeWithText("Откатить с сохранением текущей").performClick()
        waitFor("Перед откатом")
        // Popping the back stack returns to the editor, where the body must again read the first
        // edit's text.
        ui.runOnUiThread { nav.popBackStack() }
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Первая редакция")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deleteToTrashAndRestore() {
        app.signIn("Lev")
        newDoc()
        // The delete icon is matched by its description and the dialog's button below by its text,
        // so the two clicks do not collide.
        ui.onNodeWithContentDescription("Удалить").performClick()
        // The document goes to the trash, and the dialog says so.
        waitFor("Документ попадёт в корзину на 30 дней.")
        ui.onNodeWithText("Удалить").performClick()
        waitFor("Документов пока нет")
        ui.onNodeWithContentDescription("Корзина").performClick()
        // A new document without a title is listed under the untitled label.
        waitFor("Без названия")
        ui.onNodeWithContentDescription("Восстановить").performClick()
        waitFor("Корзина пуста")
        ui.onNodeWithContentDescription("Назад").performClick()
        waitFor("Без названия")
        ui.onNodeWithText("Без названия").assertIsDisplayed()
    }

    /** The send button beside the comment field that holds [typed]. */
    private fun sendComment(typed: String) =
        ui.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction() and hasText(typed))).onLast().performClick()

    @Test
    fun resolvingAReplyResolvesTheReplyNotItsRoot() {
        app.signIn("Mila")
        newDoc()
        ui.onNodeWithContentDescription("Комментарии").performClick()
        waitFor("Комментариев пока нет")
        // The comment field is found by the text it shows while still empty.
        ui.onNode(hasSetTextAction() and hasText("Ваш комментарий")).performTextInput("Уточнить срок")
        sendComment("Уточнить срок")
        waitFor("Уточнить срок")
        ui.onNodeWithText("Ответить").performClick()
        ui.onNode(hasSetTextAction() and hasText("Ваш комментарий")).performTextInput("До пятницы")
        sendComment("До пятницы")
        // Opening the thread loads its replies.
        waitFor("1 ответ")
        ui.onNodeWithText("1 ответ").performClick()
        waitFor("До пятницы")
        // The close button in the reply's row, not the root's, is clicked.
        ui.onNode(hasText("Закрыть") and hasAnySibling(hasText("До пятницы"))).performClick()
        waitFor("Решён")
        // A null parent lists the root comments; the root must stay unresolved, while the reply
        // fetched by the root's id below must be resolved.
        val roots = runBlocking { TransportManager.api.docsCommentsList(docId, true, null) }["comments"]!!.jsonArray
        val root = roots.single().jsonObject
        assertEquals("false", root["is_resolved"]!!.jsonPrimitive.content)
        val reply = runBlocking { TransportManager.api.docsCommentsList(docId, true, root["id"]!!.jsonPrimitive.content) }
        assertEquals("true", reply["comments"]!!.jsonArray.single().jsonObject["is_resolved"]!!.jsonPrimitive.content)
    }

    @Test
    fun shareWithAColleagueByEmailAndCreateALink() {
        app.signIn("Nina")
        StubPeer("Oleg").use { oleg ->
            newDoc()
            ui.onNodeWithContentDescription("Поделиться").performClick()
            waitFor("Никому ещё не выдано")
            // The colleague is added by email, and the new entry then shows the peer's user id.
            ui.onNode(hasSetTextAction() and hasText("ID/email/имя")).performTextInput(AppRule.email("Oleg"))
            ui.onNodeWithText("Добавить").performClick()
            waitFor("Пользователю: ${oleg.userId}")
            val shared = oleg.call("docs_list_shared_with_me")["docs"]!!.jsonArray
            // Seen from the peer's side, the single shared document carries read permission.
            assertEquals("read", shared.single().jsonObject["my_perm"]!!.jsonPrimitive.content)
            ui.onNodeWithText("Создать").performClick()
            waitFor("Публичная · Чтение")
        }
    }

    @Test
    fun logFilterMatchesTheActorsName() {
        app.signIn("Pavel")
        newDoc()
        // One saved edit gives the log at least one event by the signed-in user.
        typeBody("Смета", 1)
        ui.onNodeWithContentDescription("Журнал").performClick()
        waitFor("Pavel")
        // The field asks for a name; the events of that person stay listed.
        ui.onNode(hasSetTextAction() and hasText("Кто (фамилия, имя)")).performTextInput("Pav")
        // After the partial name is typed, the UI settles before the name is expected again, so
        // the filter must keep that user's events.
        ui.waitForIdle()
        waitFor("Pavel")
    }
}
