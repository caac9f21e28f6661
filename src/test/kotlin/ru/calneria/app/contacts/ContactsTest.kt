/*
 * Drives the friends, contact card and contacts list screens against a stub server with scripted
 * peers. A friend request is accepted and the friend removed, a contact is put into and taken out
 * of a contact group from its card, and a group chip narrows the list. Friendships and groups are
 * set up directly through TransportManager.api, so each screen starts with its data already on the
 * server. Results are read back from the server where the screen cannot show them. AppRule is the
 * only per-test rule here, built with a StandardTestDispatcher.
 */
package ru.calneria.app.contacts

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.navigation.ContactDetailRoute
import ru.calneria.app.navigation.ContactsRoute
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.testing.clickIcon
import ru.calneria.app.testing.clickTab
import ru.calneria.app.testing.clickText
import ru.calneria.app.testing.setText
import ru.calneria.app.testing.stopClock
import ru.calneria.app.testing.textFields
import ru.calneria.app.testing.waitFor
import ru.calneria.app.testing.waitGone
import ru.calneria.app.testing.waitText
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.contacts.ContactDetailScreen
import ru.calneria.app.ui.contacts.ContactGroupsScreen
import ru.calneria.app.ui.contacts.ContactsScreen
import ru.calneria.app.ui.contacts.FriendsScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ContactsTest {
    // A list's request resumed on the transport's thread at times touched the views from there.
    @get:Rule val app = AppRule(StandardTestDispatcher())

    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /** [peer] asks, the app's user accepts: they become contacts. */
    private fun befriend(peer: StubPeer) {
        // Uses the signed-in user's id, so it must follow signIn; the peer's call has to come
        // first for the app user's toggle to answer an existing request.
        peer.call("friend_toggle", "user_id" to TransportManager.savedUserId)
        runBlocking { TransportManager.api.friendToggle(peer.userId) }
    }

    @Test
    fun friendRequestIsAcceptedAndFriendRemoved() {
        app.signIn("Alla")
        StubPeer("Boris").use { boris ->
            boris.call("friend_toggle", "user_id" to TransportManager.savedUserId)
            app.show { FriendsScreen(onBack = {}) }
            app.clickTab("Входящие")
            app.waitText("Boris")
            app.clickIcon("Принять")
            app.clickTab("Друзья")
            app.waitText("Boris")
            app.clickIcon("Удалить")
            app.waitText("Нет друзей")
            // Reads the peer's own friend list, so the removal is checked from the other side.
            assertTrue(boris.call("friend_list")["friends"]!!.jsonArray.isEmpty())
        }
    }

    @Test
    fun contactJoinsAndLeavesAGroupFromItsCard() {
        app.signIn("Fedor")
        StubPeer("Galya").use { galya ->
            befriend(galya)
            runBlocking { TransportManager.api.contactGroupsCreate("Работа", "#1E88E5") }
            // Asks the server anew on each call for the groups the contact belongs to.
            fun members() = runBlocking { TransportManager.api.contactGroupsGetMemberGroups(galya.userId) }["groups"]!!.jsonArray.size
            app.show { ContactDetailScreen(userId = galya.userId, initialDisplayName = "Galya", onBack = {}) }
            app.clickText("В группу")
            app.clickText("Работа")
            // The count goes from zero to one only once the group picked on the card reaches the
            // server.
            app.waitFor { members() == 1 }
            app.clickIcon("Убрать из группы")
            app.waitFor { members() == 0 }
        }
    }

    @Test
    fun groupChipFiltersContacts() {
        app.signIn("Igor")
        StubPeer("Jana").use { jana ->
            StubPeer("Karl").use { karl ->
                befriend(jana)
                befriend(karl)
                // The group's id is read from the create reply and used to add just one of the two
                // contacts.
                val group = runBlocking { TransportManager.api.contactGroupsCreate("Друзья детства", null) }["group"]!!
                    .jsonObject["id"]!!.jsonPrimitive.content
                runBlocking { TransportManager.api.contactGroupsAddMember(group, jana.userId) }
                app.show { ContactsScreen(onBack = {}, onContactGroups = {}, onContactClick = {}) }
                app.waitText("Karl")
                app.clickText("Друзья детства")
                // The contact outside the group has to vanish once the chip is chosen, while the
                // group member stays listed.
                app.waitGone("Karl")
                assertTrue(app.compose.onAllNodesWithText("Jana").fetchSemanticsNodes().isNotEmpty())
                // Choosing the all chip lifts the filter and brings the other contact back.
                app.clickText("Все")
                app.waitText("Karl")
            }
        }
    }
}
