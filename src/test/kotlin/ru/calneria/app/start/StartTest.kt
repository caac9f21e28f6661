/*
 * End-to-end Robolectric tests through MainActivity, with CalneriaApp and the stub server. They
 * cover registration and logout, login errors, notification deep links into a chat and a call, the
 * PIN lock and the debug-log overlay. MainRule prepares stored state before launch and delivers
 * intents after it. Small helpers wrap the compose rule so each tap waits for idle, and peers are
 * tracked in a list that is closed after every test.
 */
package ru.calneria.app.start

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.repository.AuthRepository
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.PinProtection
import ru.calneria.app.util.SecurityMethod

/** The app from MainActivity against the stub server: start, account, notifications, locks, debug log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class StartTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Filled by peer(); closePeers closes each one after the test.
     */
    private val peers = mutableListOf<StubPeer>()

    @get:Rule
    val app = MainRule()

    private val ui get() = app.compose

    @After
    fun closePeers() = peers.forEach { it.close() }

    private fun peer(name: String) = StubPeer(name).also { peers += it }

    /**
     * Finds a node by its visible label and replaces its text; onNodeWithText fails unless exactly
     * one node matches.
     */
    private fun field(label: String, text: String) = ui.onNodeWithText(label).performTextReplacement(text)

    /**
     * Click, then wait for idle, so the next lookup sees the recomposed UI.
     */
    private fun SemanticsNodeInteraction.tap() = performClick().also { ui.waitForIdle() }

    /** A logged-in start: onboarding done, a saved session, [pin] set as the lock when given. */
    private fun signedIn(name: String, pin: String? = null): String {
        app.onboardingDone()
        val userId = app.signIn(name)
        if (pin != null) {
            // The PIN wraps the current session token, which the lock screen later unwraps.
            PinProtection.enable(app.context, pin, AuthRepository(app.context).getSessionToken()!!)
            // Saves PIN as the security method next to the wrapped token.
            SecurityMethod.save(app.context, SecurityMethod.PIN)
        }
        return userId
    }

    @Test
    @Config(qualifiers = "w420dp-h1600dp")
    fun registerLogOutLogInSeesChatList() {
        app.launch()
        // Cold start of a fresh install: permissions onboarding, then the login form.
        app.waitFor("Настроим уведомления")
        ui.onNodeWithText("Пропустить (настрою позже)").tap()
        app.waitFor("Нет аккаунта? Регистрация")
        ui.onNodeWithText("Нет аккаунта? Регистрация").tap()
        field("Имя", "Анна")
        field("Email", AppRule.email("Анна"))
        field("Пароль", AppRule.PASSWORD)
        ui.onNodeWithText("Зарегистрироваться").tap()
        // Registration goes on to the interests onboarding, then to the chat list.
        app.waitFor("Выберите интересы")
        // Each chip is awaited before it is tapped, so chips that appear later do not fail the
        // lookup.
        for (t in listOf("Технологии", "Наука", "Музыка", "Кино", "Книги", "Спорт", "Путешествия", "Еда", "Игры", "Искусство")) {
            app.waitFor(t)
            ui.onNodeWithText(t).tap()
        }
        ui.onNodeWithText("Готово").tap()
        app.waitFor("Чаты")
        // The id saved at registration, compared after the new login to show that it is the same
        // account.
        val userId = TransportManager.savedUserId

        ui.onNodeWithContentDescription("Настройки", useUnmergedTree = true).tap()
        // Logout sits further down the settings list, so the list scrolls to it first.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Выйти"))
        ui.onNodeWithText("Выйти").tap()
        // The second Выйти, inside the dialog, confirms the logout.
        ui.onNode(hasText("Выйти") and hasClickAction() and hasAnyAncestor(isDialog())).tap()
        app.waitFor("Вход")
        assertFalse(AuthRepository(app.context).isLoggedIn())

        field("Email", AppRule.email("Анна"))
        field("Пароль", AppRule.PASSWORD)
        ui.onNodeWithText("Войти").tap()
        app.waitFor("Чаты")
        assertEquals(userId, TransportManager.savedUserId)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        app.onboardingDone()
        // The peer registers the account whose email is then tried with a wrong password.
        peer("Вера")
        app.launch()
        // Tapping with both fields empty must give the message to fill in all fields.
        ui.onNodeWithText("Войти").tap()
        app.waitFor("Заполните все поля")
        field("Email", AppRule.email("Вера"))
        field("Пароль", "not-her-password")
        ui.onNodeWithText("Войти").tap()
        // The server's error code shows up within the message text.
        app.waitFor("INVALID_CREDENTIALS", substring = true)
        // The app is still on the login screen.
        ui.onNodeWithText("Вход").assertExists()
        assertFalse(AuthRepository(app.context).isLoggedIn())
    }

    @Test
    fun messageNotificationOpensTheChatAndItsInfo() {
        val me = signedIn("Дарья")
        val ivan = peer("Иван Петров")
        val chatId = ivan.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
        ivan.call("send_message", "chat_id" to chatId, "text" to "Привет из уведомления")
        app.launch()
        app.waitFor("Чаты")
        // The extras are delivered to the running activity after the chat list has loaded, not at
        // launch.
        app.intent.putExtra("open_chat_id", chatId).putExtra("open_chat_name", "Иван Петров").putExtra("open_chat_type", "direct")
        app.deliver()
        app.waitFor("Привет из уведомления")
        // The name travels through the route encoded and comes back whole.
        app.waitFor("Иван Петров")
        // A tap on the title opens the chat's info through the hub's chatInfo route.
        ui.onAllNodesWithText("Иван Петров")[0].tap()
        app.waitFor("Информация")
        app.waitFor("Личный чат")
    }

    @Test
    fun callNotificationAcceptsTheCall() {
        val me = signedIn("Елена")
        val boris = peer("Борис Годунов")
        val callId = boris.call("call_request", "callee_id" to me, "is_video" to false)["call_id"]!!.jsonPrimitive.content
        app.launch()
        app.waitFor("Чаты")
        app.intent.putExtra("accept_call_id", callId).putExtra("accept_caller_name", "Борис Годунов")
        app.deliver()
        // MainActivity hands the extras to CallRouter; the hub opens the call screen, which accepts.
        app.waitFor("Борис Годунов")
        var status: JsonObject? = null
        // Each poll waits briefly for the peer's call_status_changed event; a miss becomes null
        // through runCatching, and the first event found is kept.
        app.waitUntil { status = status ?: runCatching { boris.event("call_status_changed", 100) }.getOrNull(); status != null }
        assertEquals("accepted", status!!["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun pinLockCountsAWrongPinAndUnlocksWithTheRightOne() {
        signedIn("Жанна", pin = "2468")
        // Token taken before launch; after the unlock the transport must hold the same one.
        val token = AuthRepository(app.context).getSessionToken()
        app.launch()
        app.waitFor("Введите PIN")
        field("PIN", "1357")
        ui.onNodeWithText("Разблокировать").tap()
        // The counter starts at 5, so one wrong entry leaves 4.
        app.waitFor("Неверный PIN. Осталось попыток: 4")
        assertEquals(4, PinProtection.attemptsLeft(app.context))
        field("PIN", "2468")
        ui.onNodeWithText("Разблокировать").tap()
        app.waitFor("Чаты")
        assertEquals(token, TransportManager.savedToken)
        // A correct unlock resets the counter to 5.
        assertEquals(5, PinProtection.attemptsLeft(app.context))
    }

    @Test
    fun forgottenPinLogsOut() {
        signedIn("Зоя", pin = "2468")
        app.launch()
        // No PIN is entered; the forgot link alone leads to the login screen.
        ui.onNodeWithText("Забыли PIN?").tap()
        app.waitFor("Вход")
        assertFalse(AuthRepository(app.context).isLoggedIn())
        // Besides logging out, forgetting disables the PIN and sets the method back to NONE.
        assertFalse(PinProtection.isEnabled(app.context))
        assertEquals(SecurityMethod.NONE, SecurityMethod.load(app.context))
    }

    @Test
    fun debugLogOverlayShowsAndCopiesTheLog() {
        app.onboardingDone()
        // Logging is enabled and a line is added before launch, so the overlay button is present
        // and the line already exists.
        DebugLog.setEnabled(true)
        DebugLog.add("TEST", "probe line")
        // The finally block switches logging off even if a check fails, so later tests start with
        // it off.
        try {
            app.launch()
            ui.onNodeWithText("🐛").tap()
            app.waitFor("probe line", substring = true)
            ui.onNodeWithContentDescription("Копировать").tap()
            val clip = app.context.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
            // The copied clipboard text must contain the probe line.
            assertTrue("probe line" in clip.getItemAt(0).text)
            ui.onNodeWithContentDescription("Свернуть").tap()
            // Collapsing the overlay leaves the bug button in place.
            ui.onNodeWithText("🐛").assertExists()
        } finally {
            DebugLog.setEnabled(false)
        }
    }
}
