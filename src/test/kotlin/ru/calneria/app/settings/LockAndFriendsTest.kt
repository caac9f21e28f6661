/*
 * Drives MainActivity through MainRule in two flows. The first picks biometrics as the lock beside
 * the PIN and sees the next launch locked until ShadowBiometricPrompt succeeds. The second sends a
 * friend request from a chat partner's profile and withdraws it. Both flows go through signedIn,
 * which marks onboarding done before signing in, and then launch the activity. The friend test
 * checks each step against the peer's incoming requests on the server.
 */
package ru.calneria.app.settings

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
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
import org.robolectric.shadows.ShadowBiometricPrompt
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.util.SecurityMethod

/** From MainActivity: the lock chosen beside the PIN, and a friend request from a profile. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class LockAndFriendsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule
    val app = MainRule()

    private val ui get() = app.compose

    /**
     * Onboarding is marked done before signing in, and the user id from signIn is returned.
     */
    private fun signedIn(name: String): String {
        app.onboardingDone()
        return app.signIn(name)
    }

    @Test
    fun biometricLockChosenBesideThePinLocksTheNextStart() {
        signedIn("Светлана")
        app.launch()
        app.waitFor("Чаты")
        ui.onNodeWithContentDescription("Настройки", useUnmergedTree = true).performClick()
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Настройки приложения"))
        ui.onNodeWithText("Настройки приложения").performClick()
        app.waitFor("Безопасность")
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("PIN-код"))
        ui.onNodeWithText("PIN-код").performClick()
        app.waitFor("Биометрия")
        ui.onNodeWithText("Биометрия").performClick()
        // The choice is saved at once, with no confirm step.
        assertEquals(SecurityMethod.BIOMETRIC, SecurityMethod.load(app.context))

        // A second launch reads the saved method, so it must open on the lock screen.
        app.launch()
        app.waitFor("Приложение заблокировано")
        // A successful biometric session unlocks the app, and the chat list shows again.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor("Чаты")
    }

    @Test
    fun friendRequestFromAProfileShowsOnTheButton() {
        val me = signedIn("Тамара")
        StubPeer("Ульяна").use { ulyana ->
            val chatId = ulyana.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            ulyana.call("send_message", "chat_id" to chatId, "text" to "Добавь меня")
            app.launch()
            app.waitFor("Добавь меня")
            // A long press on the message is expected to offer Профиль for its sender.
            ui.onNodeWithText("Добавь меня").performTouchInput { longClick() }
            app.waitFor("Профиль")
            ui.onNodeWithText("Профиль").performClick()
            app.waitFor("Добавить в друзья")
            ui.onNodeWithText("Добавить в друзья").performClick()
            app.waitFor("Заявка отправлена")
            // The server must hold exactly one incoming request for Ульяна, sent by Тамара.
            val incoming = ulyana.call("friend_requests_incoming")["requests"]!!.jsonArray
            assertEquals(me, incoming.single().jsonObject["from_user_id"]!!.jsonPrimitive.content)
            // A second tap withdraws it, and the button says so.
            ui.onNodeWithText("Заявка отправлена").performClick()
            app.waitFor("Добавить в друзья")
            // After the withdrawal, Ульяна has no incoming requests left.
            assertEquals(0, ulyana.call("friend_requests_incoming")["requests"]!!.jsonArray.size)
        }
    }
}
