/*
 * Exercises chat jobs through MainActivity against the stub server, each one reached by the app's
 * own taps, with stub peers playing the other side. Helpers set up state through peer calls, open
 * the chat from the list, and then wait on the semantics tree, on toasts or on peer events. Every
 * peer made through peer() is closed after each test. Waits go through the local waitUntil, which
 * on timeout rethrows with the whole screen's semantics tree printed. Several tests raise the
 * screen height so that lists compose their lower items without scrolling.
 */
package ru.calneria.app.chats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.LooperlessToast
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.chats.ChunkedUploader

/** The chat jobs from MainActivity against the stub server, each reached by the app's own taps. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class, shadows = [LooperlessToast::class])
class ChatJobsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    // Server answers resume on the main thread, as on the device: the screens navigate after them.
    @get:Rule val app = MainRule(StandardTestDispatcher())
    private val ui get() = app.compose
    /**
     * Holds every peer made through peer(); closePeers closes them after each test, whether it
     * passed or failed.
     */
    private val peers = mutableListOf<StubPeer>()
    /**
     * Set only by openFromList, so tests that launch with app.launch() alone must not read it.
     */
    private lateinit var activity: Activity

    @After fun closePeers() = peers.forEach { it.close() }

    private fun peer(name: String) = StubPeer(name).also { peers += it }

    /**
     * On any failure from the rule's wait, it rethrows with every root printed at unlimited depth,
     * which shows what the screen held at the timeout.
     */
    private fun waitUntil(condition: () -> Boolean) = try {
        app.waitUntil(condition)
    } catch (e: Throwable) {
        throw AssertionError("condition not met; screen:\n" + ui.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }

    /**
     * By default it is an exact text match; substring = true is needed where counts or badges are
     * added around the text.
     */
    private fun shown(text: String, substring: Boolean = false) = ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = waitUntil { shown(text, substring) }

    /**
     * Waits for idle after the click, so the next lookup sees the recomposed screen.
     */
    private fun tap(text: String) = ui.onNodeWithText(text).performClick().also { ui.waitForIdle() }

    /**
     * Only the latest toast is compared, so the expected toast must still be the last one shown
     * when the poll checks it.
     */
    private fun toast(text: String) = try {
        waitUntil { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: Throwable) {
        throw AssertionError("toast «$text» not shown; the last: «${ShadowToast.getTextOfLatestToast()}»", e)
    }

    /**
     * The attach button's description marks the open chat screen; its absence is how the tests
     * confirm that the chat was left.
     */
    private fun chatScreenShown() = ui.onAllNodesWithContentDescription("Прикрепить").fetchSemanticsNodes().isNotEmpty()

    /**
     * Walks nested objects: every key but the last must name an object, and the last a primitive.
     * For example, str("message", "media", "filename") reads message.media.filename, and a missing
     * key throws through !!.
     */
    private fun JsonObject.str(vararg path: String): String =
        path.dropLast(1).fold(this) { o, k -> o[k]!!.jsonObject }[path.last()]!!.jsonPrimitive.content

    /** Signed in as [me]; [peerName] opens a DM with a first message. Returns the peer and the chat id. */
    private fun dm(me: String, peerName: String, first: String): Pair<StubPeer, String> {
        app.onboardingDone()
        val myId = app.signIn(me)
        val p = peer(peerName)
        val chatId = p.call("create_chat", "type" to "direct", "user_id" to myId).str("chat", "id")
        p.call("send_message", "chat_id" to chatId, "text" to first)
        return p to chatId
    }

    /** Signed in as [me], a member of the group [name] that [peerName] made. Returns the user id, the peer and the group id. */
    private fun memberOfPeersGroup(me: String, peerName: String, name: String): Triple<String, StubPeer, String> {
        app.onboardingDone()
        val myId = app.signIn(me)
        val p = peer(peerName)
        val groupId = p.call("create_group_chat", "chat_type" to "group", "name" to name).str("chat_id")
        p.call("add_chat_member", "chat_id" to groupId, "user_id" to myId)
        return Triple(myId, p, groupId)
    }

    /** Launches the app and opens the chat named [name] from the list. */
    private fun openFromList(name: String) {
        activity = app.launch()
        waitFor(name)
        tap(name)
        waitUntil(::chatScreenShown)
    }

    /**
     * Takes the first of the nodes with this exact text, whereas onNodeWithText would fail if
     * several matched.
     */
    private fun longPress(text: String) = ui.onAllNodesWithText(text)[0].performTouchInput { longClick() }.also { ui.waitForIdle() }

    @Test
    fun photoFromThePeerOpensInTheViewer() {
        val (vera, chatId) = dm("Анна", "Вера", "Смотри фото")
        // Sent as data_b64 with mime_type image/png; the chat row is then expected to read «📷
        // dacha.png».
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
        vera.call("send_media_message", "chat_id" to chatId, "file_name" to "dacha.png", "mime_type" to "image/png", "data_b64" to png)
        openFromList("Вера")
        waitFor("📷 dacha.png")
        tap("📷 dacha.png")
        // The viewer shows the photo once its bytes came; a failed download shows the notice.
        waitUntil { ui.onAllNodesWithContentDescription("Сохранить").fetchSemanticsNodes().isNotEmpty() }
        // No indeterminate progress indicator left means loading has ended one way or the other,
        // and only then is the failure notice checked to be absent.
        waitUntil { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        assertFalse(shown("Не удалось загрузить фото"))
    }

    // Tall enough that the poll sheet opens whole, its button on screen.
    @Test
    @Config(qualifiers = "h900dp")
    fun pollFromTheAttachSheetIsVotedByBoth() {
        val (boris, _) = dm("Дина", "Борис", "Куда пойдём?")
        openFromList("Борис")
        ui.onNodeWithContentDescription("Прикрепить").performClick()
        tap("Опрос")
        ui.onNode(hasSetTextAction() and hasText("Вопрос")).performTextInput("Куда идём?")
        ui.onNode(hasSetTextAction() and hasText("Вариант 1")).performTextInput("В горы")
        ui.onNode(hasSetTextAction() and hasText("Вариант 2")).performTextInput("На озеро")
        tap("Создать")
        var sent: JsonObject? = null
        // Each poll waits briefly for the peer's event, and runCatching turns a timeout into null
        // so that waitUntil keeps polling; once an event is found, the elvis keeps it.
        waitUntil { sent = sent ?: runCatching { boris.event("new_message", 100) }.getOrNull(); sent != null }
        // Group 1 is everything between «[poll:» and the final «]»: for the text «[poll:42]» it
        // gives «42».
        val pollId = Regex("""\[poll:(.+)]""").find(sent!!.str("message", "text"))!!.groupValues[1]
        // The peer votes for the lake, then the user for the mountains: both see the two votes.
        val lake = boris.call("get_poll", "poll_id" to pollId)["options"]!!.jsonArray.map { it.jsonObject }.first { it.str("option_text") == "На озеро" }
        boris.call("vote_poll", "poll_id" to pollId, "option_ids" to listOf(lake.str("id")))
        waitFor("В горы")
        tap("В горы")
        // The card shows the count with words around it, hence the substring match; the server's
        // total_voters must also be 2.
        waitFor("2 голоса", substring = true)
        assertEquals(2, boris.call("get_poll", "poll_id" to pollId)["total_voters"]!!.jsonPrimitive.int)
        // The bubble shows the card alone, not its marker.
        assertFalse(shown("[poll:", substring = true))
    }

    @Test
    fun pollMessageReadsAsAPollOnTheList() {
        val (mark, chatId) = dm("Лада", "Марк", "Сейчас спрошу")
        val options = JsonArray(listOf("Чай", "Кофе").map { buildJsonObject { put("text", it) } })
        val pollId = mark.call("create_poll", "chat_id" to chatId, "question" to "Что пьём?", "options" to options).str("poll_id")
        mark.call("send_message", "chat_id" to chatId, "text" to "[poll:$pollId]")
        app.launch()
        waitFor("📊 Опрос")
        assertFalse(shown("[poll:", substring = true))
    }

    @Test
    fun fileOverTheThresholdGoesUpInChunks() {
        val (gleb, _) = dm("Ева", "Глеб", "Пришли архив")
        openFromList("Глеб")
        // One byte over the threshold sends the upload down the chunked path; size.toInt()
        // requires that the threshold fit in an Int.
        val size = ChunkedUploader.THRESHOLD + 1
        val uri = Uri.parse("content://ru.calneria.test/archive.bin")
        val resolver = shadowOf(app.context.contentResolver)
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            // DISPLAY_NAME maps to 0, SIZE to 1 and any other column to -1; getString and getLong
            // ignore the index, so every read returns the name or the size.
            override fun getColumnIndex(name: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(name)
            override fun getString(index: Int) = "archive.bin"
            override fun getLong(index: Int) = size
            override fun close() {}
        })
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size.toInt())) }
        ui.onNodeWithContentDescription("Прикрепить").performClick()
        tap("Файл")
        val picker = shadowOf(activity)
        // Answers the picker intent the app started, as if the user had picked the content uri.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        var sent: JsonObject? = null
        waitUntil { sent = sent ?: runCatching { gleb.event("new_message", 100) }.getOrNull(); sent != null }
        assertEquals("archive.bin", sent!!.str("message", "media", "filename"))
        // The size the server reports for the media must equal the byte count the cursor gave.
        assertEquals(size, sent!!["message"]!!.jsonObject["media"]!!.jsonObject["size"]!!.jsonPrimitive.long)
        // The sender's open chat shows it too.
        waitFor("📄 archive.bin", substring = true)
    }

    @Test
    fun fileSentWhileEditingEndsTheEditSoTheNextTextIsANewMessage() {
        val (fyodor, _) = dm("Рита", "Фёдор", "Жду отчёт")
        openFromList("Фёдор")
        // The send button's content description, used to find it at each send.
        val send = "Отправить (удержание — запланировать)"
        ui.onNode(hasSetTextAction()).performTextInput("Черновик")
        ui.onNodeWithContentDescription(send).performClick()
        assertEquals("Черновик", fyodor.event("new_message").str("message", "text"))
        waitFor("Черновик")
        // Tapping the bubble opens the message menu, and «Редактировать» puts the composer into
        // edit mode for «Черновик».
        tap("Черновик")
        tap("Редактировать")
        val uri = Uri.parse("content://ru.calneria.test/report.txt")
        val resolver = shadowOf(app.context.contentResolver)
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(name: String) = listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).indexOf(name)
            override fun getString(index: Int) = "report.txt"
            override fun getLong(index: Int) = 6L
            override fun close() {}
        })
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream("отчёт".toByteArray()) }
        ui.onNodeWithContentDescription("Прикрепить").performClick()
        tap("Файл")
        val picker = shadowOf(activity)
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The attached file must show in the composer before it is sent.
        waitFor("report.txt", substring = true)
        ui.onNodeWithContentDescription(send).performClick()
        assertEquals("report.txt", fyodor.event("new_message").str("message", "media", "filename"))
        // After the file goes out, this text must arrive as a new message with «Итог» as its text
        // rather than as an edit of «Черновик».
        ui.onNode(hasSetTextAction()).performTextInput("Итог")
        ui.onNodeWithContentDescription(send).performClick()
        assertEquals("Итог", fyodor.event("new_message").str("message", "text"))
    }

    @Test
    fun blockAndUnblockFromTheChatRedrawTheNotice() {
        val (zhora, _) = dm("Зоя", "Жора", "Привет")
        openFromList("Жора")
        // A long press on the title opens the DM's menu.
        longPress("Жора")
        tap("Заблокировать…")
        tap("🚫 Заблокировать")
        waitFor("Вы заблокировали пользователя", substring = true)
        tap("Разблокировать")
        // Unblocking must remove the notice while the chat screen stays open, and the server must
        // no longer report Жора as blocked.
        waitUntil { chatScreenShown() && !shown("Вы заблокировали пользователя", substring = true) }
        assertFalse(runBlocking { TransportManager.api.isBlocked(zhora.userId) })
    }

    @Test
    fun removedFromTheOpenGroupIsToldAndSentBack() {
        val (me, oleg, groupId) = memberOfPeersGroup("Ира", "Олег", "Субботник")
        oleg.call("send_message", "chat_id" to groupId, "text" to "Сбор в девять")
        openFromList("Субботник")
        waitFor("Сбор в девять")
        // The removal happens while the group is open; the app must show the toast, leave the
        // chat, and return to a list without the group.
        oleg.call("remove_chat_member", "chat_id" to groupId, "user_id" to me)
        toast("Вы больше не участник чата")
        waitUntil { !chatScreenShown() && shown("Чаты") && !shown("Субботник") }
    }

    @Test
    @Config(qualifiers = "h2400dp")
    fun groupLeftFromItsInfoLeavesTheList() {
        memberOfPeersGroup("Кира", "Стас", "Кружок")
        openFromList("Кружок")
        // Tapping the group's title in the open chat opens its info screen.
        tap("Кружок")
        waitFor("Информация")
        tap("Покинуть чат")
        tap("Покинуть")
        toast("Вы покинули чат")
        waitUntil { shown("Чаты") && !shown("Кружок") }
    }

    // Tall enough that the info list composes its last button: a scroll on the test dispatcher never ended here.
    @Test
    @Config(qualifiers = "h2400dp")
    fun chatDeletedFromItsInfoLeavesForTheList() {
        app.onboardingDone()
        app.signIn("Лена")
        runBlocking { ApiEndpoints.createGroupChat("group", "Хор") }
        openFromList("Хор")
        tap("Хор")
        waitFor("Информация")
        tap("Удалить чат")
        // The password node is kept, so performTextReplacement can swap the wrong text for
        // AppRule.PASSWORD; the first attempt must surface the server's error code in the toast.
        val password = ui.onNode(hasSetTextAction() and hasText("Пароль"))
        password.performTextInput("не тот")
        tap("Удалить")
        toast("Не удалось удалить: WRONG_PASSWORD")
        password.performTextReplacement(AppRule.PASSWORD)
        tap("Удалить")
        toast("Чат удалён")
        waitUntil { shown("Чаты") && !shown("Хор") }
    }

    @Test
    fun clearedHistoryLeavesTheRowWithoutItsLastMessage() {
        dm("Маша", "Павел", "Старая новость")
        app.launch()
        waitFor("Старая новость")
        // A long press on the row in the chat list opens the row's menu.
        longPress("Павел")
        tap("Очистить историю")
        toast("История очищена")
        waitUntil { !shown("Старая новость") }
    }

    @Test
    fun messageMenuSavesIntoFavorites() {
        dm("Нина", "Рома", "Купить хлеб")
        openFromList("Рома")
        waitFor("Купить хлеб")
        tap("Купить хлеб")
        tap("В избранное")
        toast("Сохранено в Избранное")
        // single() requires exactly one favorite, and its note must hold the saved message's text.
        val saved = runBlocking { TransportManager.api.listFavorites("message", null, null, null, null, null, "saved_at") }
        assertEquals("Купить хлеб", saved["items"]!!.jsonArray.single().jsonObject.str("note"))
    }

    // Tall enough that the settings list shows «Папки в папках» unscrolled.
    @Test
    @Config(qualifiers = "h2400dp")
    fun chatAddedToAContentFolderShowsInIt() {
        dm("Оля", "Сеня", "Новости клуба")
        app.launch()
        waitFor("Сеня")
        // The folder is created through the API after the list has shown, so it exists by the time
        // the folder chooser opens.
        runBlocking { TransportManager.api.folderCreate("Чтение") }
        longPress("Сеня")
        tap("Добавить в папку")
        // The chooser is a classic AlertDialog rather than Compose, so it is found through
        // ShadowAlertDialog, and clickOnItem(0) picks its first entry.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        toast("Добавлено в папку")
        ui.onNodeWithContentDescription("Настройки", useUnmergedTree = true).performClick()
        // The chat row disappearing shows that the settings screen has replaced the chat list.
        waitUntil { !shown("Сеня") }
        tap("Папки в папках")
        waitFor("Чтение")
        tap("Чтение")
        // The folder holds the chat, and its feed shows the chat's messages.
        waitFor("Сеня")
        waitFor("Новости клуба")
    }
}
