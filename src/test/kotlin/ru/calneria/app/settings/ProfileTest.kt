/*
 * Robolectric tests of editing one's own profile, viewing another user's profile and per-field
 * privacy, all against the class-wide stub server. The app side signs in and writes through
 * TransportManager.api. A StubPeer reads the same profile over its own connection with
 * get_user_profile, so checks see what the server stored and what others are shown rather than
 * local state. Checks poll with waitFor until the server reflects each edit.
 */
package ru.calneria.app.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.profile.AccountProfileScreen
import ru.calneria.app.ui.profile.ProfileViewScreen
import ru.calneria.app.ui.settings.ProfilePrivacyScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileTest {
    @get:Rule val app = AppRule()

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * Fetches userId's profile as the peer sees it and throws if the reply has no profile object;
     * a cleared or hidden field is missing from it and reads as null.
     */
    private fun profileOf(peer: StubPeer, userId: String): JsonObject =
        peer.call("get_user_profile", "user_id" to userId)["profile"]!!.jsonObject

    /**
     * Finds a field by the text it currently holds, not by its label, so after a replacement the
     * same field must be looked up by its new value.
     */
    private fun field(value: String) = app.compose.onAllNodes(hasText(value) and hasSetTextAction()).onFirst()

    @Test
    fun editOwnProfileSavesNameAndClearsAField() {
        val me = app.signIn("Alice")
        // Sets about through the API before the screen opens, so the screen loads an existing
        // value that the test later clears.
        runBlocking { TransportManager.api.updateProfile(buildJsonObject { put("about", "Люблю горы") }) }
        StubPeer("Bob").use { bob ->
            app.show { AccountProfileScreen(onBack = {}, onLogout = {}) }
            // Waits until the stored about text sits in an editable node, which shows that the
            // screen's load has finished before any edit.
            app.waitFor { app.compose.onAllNodes(hasText("Люблю горы") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            field("Alice").performTextReplacement("Alice Cooper")
            // No save button is pressed: the wait expects the changed name to reach the server
            // from the edit alone.
            app.waitFor { profileOf(bob, me)["display_name"]?.jsonPrimitive?.content == "Alice Cooper" }
            // An emptied field is sent too, so the server forgets it.
            field("Люблю горы").performTextReplacement("")
            app.waitFor { profileOf(bob, me)["about"] == null }
            app.waitText("Сохранено")
        }
    }

    @Test
    fun expiredSessionIsReportedAsSuch() {
        app.signIn("Carol")
        // Overwrites the token that sign-in saved, so the screen's first request goes out with a
        // different token and must be reported as an expired session.
        TransportManager.savedToken = "0".repeat(64)
        app.show { AccountProfileScreen(onBack = {}, onLogout = {}) }
        app.waitText("Сессия истекла. Войдите заново.")
    }

    @Test
    fun someonesProfileShowsVisibleFieldsAndTogglesFriendAndBlock() {
        val me = app.signIn("Dan")
        // The peer fills about and phone, then makes phone private, so a viewer should see the
        // first and not the second.
        StubPeer("Erin").use { erin ->
            erin.call("update_profile", "about" to "Фотограф", "phone" to "+7 900 000-00-00")
            erin.call("set_field_privacy", "field" to "phone", "level" to "private")
            app.show { ProfileViewScreen(userId = erin.userId, displayName = "Erin", onBack = {}) }
            app.waitText("Фотограф")
            // Checked only after about has appeared, since an empty result before the profile
            // loads would prove nothing.
            assertTrue(app.compose.onAllNodesWithText("+7 900 000-00-00").fetchSemanticsNodes().isEmpty())

            app.clickText("Добавить в друзья")
            // Success is read from the peer's incoming requests: one of them must come from the
            // signed-in user's id.
            app.waitFor { erin.call("friend_requests_incoming")["requests"]!!.jsonArray.any { it.jsonObject["from_user_id"]!!.jsonPrimitive.content == me } }

            app.clickText("Заблокировать")
            // The button label flips to unblock once blocking is applied, and the API call then
            // confirms it on the server.
            app.waitText("Разблокировать")
            assertEquals(true, runBlocking { TransportManager.api.isBlocked(erin.userId) })
        }
    }

    @Test
    fun privacyLevelHidesAFieldFromOthers() {
        val me = app.signIn("Fay")
        runBlocking { TransportManager.api.updateProfile(buildJsonObject { put("phone", "+7 911") }) }
        // Before any privacy change the peer can read the phone.
        StubPeer("Gus").use { gus ->
            assertEquals("+7 911", profileOf(gus, me)["phone"]?.jsonPrimitive?.content)
            app.show { ProfilePrivacyScreen(onBack = {}) }
            app.waitText("Телефон")
            // Rows follow the server's field order: first_name, last_name, patronymic, about, phone …
            app.clickText("🌍 Всем", index = 4)
            // Index 4 picks the phone row's level chip, and the private level is then chosen; the
            // wait confirms that the server stops returning phone to the peer.
            app.clickText("🔒 Никому")
            app.waitFor { profileOf(gus, me)["phone"] == null }
            assertNull(profileOf(gus, me)["phone"])
        }
    }
}
