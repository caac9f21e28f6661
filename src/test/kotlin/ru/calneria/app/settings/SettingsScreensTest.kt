/*
 * Robolectric tests for single settings screens: notifications, call presets, media privacy,
 * proxies, blocked contacts, interaction rules and the server address. Each test shows one screen
 * on its own and asserts where its setting ends up. That is either on the stub server through
 * TransportManager.api or in a local store loaded with the context. Server checks poll with
 * waitFor, because taps only start the requests.
 */
package ru.calneria.app.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.proxy.ProxyManager
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickIcon
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.setText
import ru.calneria.app.testing.stopClock
import ru.calneria.app.testing.textFields
import ru.calneria.app.testing.scrollTo
import ru.calneria.app.testing.scrollToField
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.settings.AppSettingsScreen
import ru.calneria.app.ui.settings.BlockedContactsScreen
import ru.calneria.app.ui.settings.CallSettings
import ru.calneria.app.ui.settings.CallSettingsScreen
import ru.calneria.app.ui.settings.CallSettingsViewModel
import ru.calneria.app.ui.settings.MediaPrivacyScreen
import ru.calneria.app.ui.settings.NotificationSettings
import ru.calneria.app.ui.settings.NotificationSettingsScreen
import ru.calneria.app.ui.settings.ProxySettingsScreen
import ru.calneria.app.ui.settings.interactions.InteractionsSettingsScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsScreensTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Read at each call, so it returns the API that TransportManager holds after the test's
     * sign-in.
     */
    private fun api() = TransportManager.api

    @Test
    fun notificationToggleIsStoredOnTheServer() {
        app.signIn("Nina")
        app.show { NotificationSettingsScreen(onBack = {}) }
        // A fresh install shows chat notifications until a switch turns them off.
        assertTrue(NotificationSettings.load(app.context).shouldShow("direct"))
        // Confirms that toasts start on at the server, so a later false can only come from the
        // tap.
        app.waitFor { runBlocking { api().getNotificationSettings() }["toast_enabled"]?.jsonPrimitive?.content == "true" }
        // The rows stay disabled until the screen's own load ends.
        app.waitFor { app.compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the row switches toasts off.
        app.clickText("Всплывающие уведомления")
        app.waitFor { runBlocking { api().getNotificationSettings() }["toast_enabled"]?.jsonPrimitive?.content == "false" }
    }

    @Test
    fun callPresetSetsTheGroupValues() {
        app.signIn("Oleg")
        val vm = CallSettingsViewModel(app.context)
        app.show { CallSettingsScreen(onBack = {}, vm = vm) }
        app.clickText("На природе · эконом")
        // Polls the local store until the preset id has been saved.
        app.waitFor { CallSettings.load(app.context).preset == "outdoor_eco" }
        // The outdoor eco preset must give an effective bitrate of 500,000 bits per second.
        assertEquals(500_000, CallSettings.load(app.context).actualBitrateBps)
    }

    @Test
    fun mediaPolicyAndExceptionReachTheServer() {
        app.signIn("Pavel")
        // The peer's id is used as the exception target.
        StubPeer("Rita").use { rita ->
            app.show { MediaPrivacyScreen(onBack = {}) }
            app.waitText("Голосовые мне могут присылать")
            // Index 0 picks the first Nobody option; the wait then expects the voice policy to be
            // nobody.
            app.clickText("Никто", index = 0)
            app.waitFor { runBlocking { api().getMediaPolicy() }["voice"]?.jsonPrimitive?.content == "nobody" }
            // The exception form's text field receives the peer's user id.
            app.scrollToField().performTextInput(rita.userId)
            // The first Allow button adds an exception, and the server must then hold one for this
            // user with media type voice.
            app.clickText("Разрешить", index = 0)
            app.waitFor {
                runBlocking { api().getMediaPolicy() }["exceptions"]!!.jsonArray.any {
                    it.jsonObject["user_id"]!!.jsonPrimitive.content == rita.userId && it.jsonObject["media_type"]!!.jsonPrimitive.content == "voice"
                }
            }
            // The id must also appear in the exception list on screen.
            app.waitText(rita.userId)
        }
    }

    @Test
    fun proxyIsAddedActivatedAndDropped() {
        // No sign-in here; ProxyManager is initialised with the context before any add.
        ProxyManager.init(app.context)
        // Text that is not a proxy link must throw.
        assertThrows(Exception::class.java) { ProxyManager.add("not a proxy") }
        // The fragment after # becomes the proxy's name, which is the text tapped next and the
        // name read back from active().
        ProxyManager.add("vless://0f0e-1@proxy.example:443?security=tls#Home")
        app.show { ProxySettingsScreen(onBack = {}) }
        app.clickText("Home")
        app.waitFor { ProxyManager.active()?.name == "Home" }
        // Choosing direct connection leaves no active proxy.
        app.clickText("Прямое подключение")
        app.waitFor { ProxyManager.active() == null }
    }

    @Test
    fun blockedContactIsUnblocked() {
        app.signIn("Tim")
        // The peer is blocked through the API before the screen opens, so the list loads with one
        // entry.
        StubPeer("Uma").use { uma ->
            runBlocking { api().blockUser(uma.userId) }
            app.show { BlockedContactsScreen(onBack = {}) }
            app.waitText("Uma")
            app.clickText("Разблокировать")
            // The empty-list text appears after unblocking, and the API then confirms the server
            // state.
            app.waitText("Список пуст")
            assertEquals(false, runBlocking { api().isBlocked(uma.userId) })
        }
    }

    @Test
    fun interactionsAreSavedAndSelfBlockIsRefused() {
        // The user's own id, typed into the block form later.
        val me = app.signIn("Vera")
        app.show { InteractionsSettingsScreen(rememberNavController()) }
        app.waitText("Писать в личные сообщения")
        // The first Nobody option sets dm_who, but it reaches the server only after Save.
        app.clickText("Никто", index = 0)
        app.scrollTo("Сохранить")
        // Save is scrolled into view first; index 0 takes the first match.
        app.clickText("Сохранить", index = 0)
        app.waitFor { runBlocking { api().userSettingsGetInteractions() }["dm_who"]?.jsonPrimitive?.content == "nobody" }
        // Blocking one's own id must be refused with a message.
        app.scrollToField().performTextInput(me)
        app.clickText("Заблокировать")
        app.waitText("Себя заблокировать нельзя.")
    }

    @Test
    fun serverUrlIsSavedFromAppSettings() {
        // No sign-in; only the server URL setting is touched.
        app.show { AppSettingsScreen(onBackClick = {}, onOpenInteractionsSettings = {}) }
        app.clickText("Адрес сервера")
        // Input that is only spaces is not saved: after OK the URL stays at the value asserted
        // below.
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("  ")
        app.clickText("OK")
        assertEquals("http://127.0.0.1", ApiClient.getServerUrl())
        // Surrounding spaces are trimmed before the address is saved.
        app.compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(" http://192.0.2.7 ")
        app.clickText("OK")
        app.waitText("http://192.0.2.7", substring = true)
        // Re-initialising from stored settings shows that the address was persisted, not only held
        // in memory.
        ApiClient.init(app.context)
        assertEquals("http://192.0.2.7", ApiClient.getServerUrl())
    }
}
