/*
 * Robolectric UI tests for the PIN setup screen and the master-key recovery screen. Every test
 * class instance shares one stub server, and each test gets a fresh AppRule. Each test signs in
 * through the rule, puts a single screen on it with app.show and drives it by visible text and
 * text fields. It then checks the local security stores or what the screen shows after a server
 * round trip.
 */
package ru.calneria.app.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.setText
import ru.calneria.app.testing.stopClock
import ru.calneria.app.testing.textFields
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.settings.KeyRecoveryScreen
import ru.calneria.app.ui.settings.ProfilePinScreen
import ru.calneria.app.util.PinProtection
import ru.calneria.app.util.SecurityMethod

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PinAndRecoveryTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Editable nodes in composition order; the PIN test treats index 0 as the new PIN and index 1
     * as its repeat.
     */
    private fun fields() = app.compose.onAllNodes(hasSetTextAction())

    @Test
    fun pinIsSetOnlyWhenValidAndUnwrapsTheSession() {
        app.signIn("Ivan")
        // Token captured before the PIN exists; the last assertion expects the PIN to wrap exactly
        // this session token.
        val token = TransportManager.savedToken!!
        app.show { ProfilePinScreen(onBack = {}) }
        // Only two digits, so the first tap is refused for length before the two entries are ever
        // compared.
        fields()[0].performTextInput("12")
        fields()[1].performTextInput("12")
        app.clickText("Включить PIN")
        app.waitText("PIN должен быть не короче 4 цифр")
        // Replacement rather than input, so the earlier digits are not kept in front of the new
        // ones.
        fields()[0].performTextReplacement("2468")
        fields()[1].performTextReplacement("2469")
        app.clickText("Включить PIN")
        app.waitText("PIN-коды не совпадают")
        fields()[1].performTextReplacement("2468")
        app.clickText("Включить PIN")
        app.waitText("PIN включён")
        assertEquals(SecurityMethod.PIN, SecurityMethod.load(app.context))
        // A wrong PIN unwraps to null, while the right one must give back the token saved before
        // the PIN was set.
        assertNull(PinProtection.tryUnwrap(app.context, "1111"))
        assertEquals(token, PinProtection.tryUnwrap(app.context, "2468"))
    }

    @Test
    fun recoveryIsOffWithoutAnOrganization() {
        app.signIn("Jane")
        // An empty orgId means there is no organization, and the screen must show only the notice
        // that recovery comes later.
        app.show { KeyRecoveryScreen(orgId = "", onBack = {}) }
        app.waitText("Восстановление мастер-ключа появится позже.")
    }

    @Test
    fun recoveryRequestIsApproved() {
        app.signIn("Kira")
        // The peer files a recovery request in org-1 before the screen opens, so the screen's
        // first load already lists its note.
        StubPeer("Lev").use { lev ->
            lev.call("key_recovery_request", "org_id" to "org-1", "note" to "ключ Льва", "requester_account_id" to "")
            app.show { KeyRecoveryScreen(orgId = "org-1", onBack = {}) }
            app.stopClock()
            app.waitText("Комментарий: ключ Льва")
            // Approving must change the status the screen shows for that request to approved.
            app.clickText("Одобрить")
            app.waitText("Статус: approved")
        }
    }
}
