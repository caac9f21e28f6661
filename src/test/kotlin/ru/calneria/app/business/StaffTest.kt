/*
 * Tests the staff area of an organization: adding and firing members, invites in both directions,
 * the directory, the blacklist and announcements. Each test pairs the signed-in user with a
 * StubPeer as a second person, seeds through api or the peer's calls and shows one screen. It
 * checks the outcome both on screen and on the server. The private add helper files a member with
 * a position and an empty department, and throws ApiException when the server refuses, which the
 * blacklist test relies on.
 */
package ru.calneria.app.business

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.ApiException
import ru.calneria.app.ui.business.AnnouncementsScreen
import ru.calneria.app.ui.business.DirectoryScreen
import ru.calneria.app.ui.business.OrgInvitesScreen
import ru.calneria.app.ui.business.SecurityScreen
import ru.calneria.app.ui.business.StaffScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class StaffTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    private fun add(orgId: String, userId: String, position: String) = api {
        addOrgMember(orgId, buildJsonObject { put("user_id", userId); put("position", position); put("department", "") })
    }

    /** The user search reads the "users" of the search answer; the picked user is added and then fired. */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun staffIsAddedFromUserSearchAndFired() {
        // The peer only has to exist so the user search can find it, which is why its handle goes
        // unused.
        StubPeer("Борис Петров").use {
            app.signIn("Анна Иванова")
            val orgId = createOrg("Вектор")
            app.show { StaffScreen(orgId, "Вектор", onBack = {}) }
            // The creator is already listed as staff.
            app.compose.waitForText("Анна Иванова")
            app.compose.onNodeWithContentDescription("Добавить сотрудника").performClick()
            // Typing part of the name is enough for the search to list the peer.
            app.compose.onNodeWithText("Поиск по email или имени").type("Борис")
            app.compose.waitForText("Борис Петров")
            app.compose.onNodeWithText("Борис Петров").performClick()
            // The selection line ending in ✕ confirms the pick before the form is submitted.
            app.compose.onNodeWithText("Выбрано: Борис Петров ✕").assertExists()
            app.compose.onNodeWithText("Должность").type("Инженер")
            app.compose.onNodeWithText("Добавить").performClick()
            app.compose.waitForToast("Сотрудник добавлен")
            app.compose.waitForText("Инженер")

            // The icon opens a confirmation whose button has the same label, "Уволить".
            app.compose.onNodeWithContentDescription("Уволить").performClick()
            app.compose.onNodeWithText("Уволить").performClick()
            app.compose.waitForToast("Сотрудник уволен")
            // After the firing only the creator remains in the directory.
            val entries = api { getOrgDirectory(orgId) }["entries"]!!.jsonArray
            assertEquals(listOf("Анна Иванова"), entries.map { it.jsonObject.s("display_name") })
        }
    }

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun inviteIsSentFromStaffAndShowsAsSent() {
        StubPeer("Галина Смирнова").use { peer ->
            app.signIn("Дмитрий")
            val orgId = createOrg("Бета")
            // Flipped after the invite is sent, to show the sender's invites screen.
            var invites by mutableStateOf(false)
            app.show { if (invites) OrgInvitesScreen(onBack = {}) else StaffScreen(orgId, "Бета", onBack = {}) }
            app.compose.onNodeWithContentDescription("Добавить сотрудника").performClick()
            app.compose.onNodeWithText("Поиск по email или имени").type("Галина")
            app.compose.waitForText("Галина Смирнова")
            app.compose.onNodeWithText("Галина Смирнова").performClick()
            // "Пригласить" sends an invite instead of adding the user directly.
            app.compose.onNodeWithText("Пригласить").performClick()
            app.compose.waitForToast("Приглашение отправлено")

            // The peer must have exactly one incoming invite, carrying the organization's name.
            val incoming = peer.call("get_org_invites")["incoming"]!!.jsonArray.single().jsonObject
            assertEquals("Бета", incoming.s("org_name"))
            invites = true
            app.compose.onNodeWithText("Отправленные").performClick()
            // Sent invites show as awaiting an answer.
            app.compose.waitForText("Статус: Ожидает ответа")
        }
    }

    @Test
    fun incomingInviteIsAcceptedAndTheOrganizationIsJoined() {
        StubPeer("Елена").use { peer ->
            val me = app.signIn("Фёдор")
            val orgId = peer.createOrg("Гамма")
            // The invite carries the position "Бухгалтер", which the card must show.
            peer.call("send_invite", "org_id" to orgId, "user_id" to me, "position" to "Бухгалтер", "department" to "", "employment_type" to "full_time")
            app.show { OrgInvitesScreen(onBack = {}) }
            // The incoming tab counts exactly one invite.
            app.compose.waitForText("Входящие (1)")
            app.compose.onNodeWithText("Должность: Бухгалтер").assertExists()
            app.compose.onNodeWithText("Принять").performClick()
            app.compose.waitForText("Приглашение принято")
            // After acceptance the list is empty.
            app.compose.waitForText("Нет приглашений")
            // The user now belongs to exactly one organization, the peer's.
            val orgs = api { getMyOrganizations() }["organizations"]!!.jsonArray.map { it.jsonObject.s("name") }
            assertEquals(listOf("Гамма"), orgs)
        }
    }

    @Test
    fun directoryGroupsByDepartmentAndSearchesByPosition() {
        StubPeer("Игорь Котов").use { peer ->
            app.signIn("Жанна")
            val orgId = createOrg("Дельта")
            // The peer is first added as a member with the position "Водитель" and then placed in
            // "Логистика".
            add(orgId, peer.userId, "Водитель")
            val dept = api { deptCreate(orgId, null, "Логистика", "") }.s("id")
            api { deptAddEmployee(dept, peer.userId, false, "Водитель") }
            val opened = mutableListOf<String>()
            app.show { DirectoryScreen(orgId, "Дельта", onBack = {}, onProfileClick = { id, name -> opened += "$id/$name" }) }
            app.compose.waitForText("Логистика (1)")
            // "Без отдела (1)" counts the creator, who belongs to no department.
            app.compose.onNodeWithText("Без отдела (1)").assertExists()
            // The lower-case fragment "водит" matches the position "Водитель".
            app.compose.onNodeWithText("Поиск по имени, должности...").type("водит")
            // Жанна holds no such position and must drop out of the results.
            app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Жанна")).fetchSemanticsNodes().isEmpty() }
            app.compose.onNodeWithText("Игорь Котов").performClick()
            // The profile callback receives the peer's id and display name.
            assertEquals(listOf("${peer.userId}/Игорь Котов"), opened)
        }
    }

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun blacklistedUserCannotBeAddedUntilUnblocked() {
        StubPeer("Кирилл").use { peer ->
            app.signIn("Лидия")
            val orgId = createOrg("Эпсилон")
            app.show { SecurityScreen(orgId, "Эпсилон", onBack = {}) }
            app.compose.waitForText("Чёрный список пуст")
            app.compose.onNodeWithContentDescription("Заблокировать").performClick()
            app.compose.onNodeWithText("ID пользователя").type(peer.userId)
            app.compose.onNodeWithText("Причина (опционально)").type("спам")
            app.compose.onNodeWithText("Заблокировать").performClick()
            // The blocked user is listed by name, together with the reason given.
            app.compose.waitForText("Кирилл")
            app.compose.onNodeWithText("Причина: спам").assertExists()
            // Adding the blacklisted user fails on the server, and the ApiException's message is
            // USER_BLOCKED.
            val refused = runCatching { add(orgId, peer.userId, "") }.exceptionOrNull()
            assertEquals("USER_BLOCKED", (refused as ApiException).message)

            app.compose.onNodeWithContentDescription("Разблокировать").performClick()
            app.compose.waitForText("Чёрный список пуст")
            // After unblocking, the same add must go through; a throw here fails the test.
            add(orgId, peer.userId, "")
        }
    }

    @Test
    fun newMemberIsAnnounced() {
        StubPeer("Мария").use { peer ->
            app.signIn("Никита")
            val orgId = createOrg("Зета")
            add(orgId, peer.userId, "Дизайнер")
            app.show { AnnouncementsScreen(orgId, "Зета", onBack = {}) }
            // Adding a member posts an announcement that reads "name — position".
            app.compose.waitForText("В команде новый сотрудник")
            app.compose.onNodeWithText("Мария — Дизайнер").assertExists()
        }
    }
}
