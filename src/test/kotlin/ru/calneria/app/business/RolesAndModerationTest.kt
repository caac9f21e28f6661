/*
 * Runs full-app tests through MainRule with CalneriaApp and the LooperlessToast shadow, reaching
 * each organization section the way a user does: the Бизнес tab, then the organization row, then a
 * scroll to the section. Each test marks onboarding done, signs in and seeds data through api or a
 * StubPeer before app.launch(), so the launched app loads the prepared data. Results are confirmed
 * on the server, or through the peer's own calls where the permission belongs to that peer.
 */
package ru.calneria.app.business

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.LooperlessToast
import ru.calneria.app.testing.MainRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule

/** From MainActivity: an organization's sections assign a role to a member, open the moderation of organizations, a request's path and a request delegated to a member. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class, shadows = [LooperlessToast::class])
class RolesAndModerationTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule
    val app = MainRule()

    /**
     * Shorthand for the rule's Compose test rule.
     */
    private val ui get() = app.compose

    /** Business tab → [org] → its [section], by the user's taps. */
    private fun openSection(org: String, section: String) {
        // Waits for "Чаты" before tapping the Бизнес tab.
        app.waitFor("Чаты")
        // The content description is looked up in the unmerged semantics tree.
        ui.onNodeWithContentDescription("Бизнес", useUnmergedTree = true).performClick()
        app.waitFor(org)
        ui.onNodeWithText(org).performClick()
        // onNode requires exactly one scrollable container, which is scrolled until the section's
        // text is composed.
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(section))
        ui.onNodeWithText(section).performClick()
    }

    @Test
    fun roleIsAssignedToAMemberAndGivesItsPermissions() {
        app.onboardingDone()
        app.signIn("Марина")
        val orgId = createOrg("Омега")
        // One permission, assigning executors at organization scope, which Нина must hold at the
        // end.
        val perms = buildJsonArray { add(buildJsonObject { put("key", "requests.assign_executor"); put("scope", "org") }) }
        api { rolesCreate(orgId, "Диспетчер", null, null, perms) }
        StubPeer("Нина").use { nina ->
            api { addOrgMember(orgId, buildJsonObject { put("user_id", nina.userId) }) }
            // The app is launched after Нина has been added without a role, so the screens load
            // the prepared role and member.
            app.launch()
            openSection("Омега", "Роли и права")
            // The members follow the roles, below the window: scrolled to once they have loaded.
            app.waitUntil { runCatching { ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Нина")) }.isSuccess }
            // Tapping the member opens the "Назначить роль" dialog.
            ui.onNodeWithText("Нина").performClick()
            app.waitFor("Назначить роль")
            // Nothing is assigned before a role is chosen.
            ui.onNodeWithText("Назначить").assertIsNotEnabled()
            // The role is picked inside the dialog, because "Диспетчер" can also appear in the
            // role list behind it.
            ui.onNode(hasText("Диспетчер") and hasAnyAncestor(isDialog())).performClick()
            ui.onNodeWithText("Назначить").performClick()
            // Нина's own «Мои права» now hold the role's permission.
            app.waitUntil {
                nina.call("permissions_my", "org_id" to orgId)["permissions"]!!.jsonArray
                    .any { it.jsonObject.s("key") == "requests.assign_executor" }
            }
        }
    }

    @Test
    fun moderationOpensFromTheOrganizationAndHidesOne() {
        app.onboardingDone()
        app.signIn("Модест")
        val orgId = createOrg("Ипсилон")
        app.launch()
        openSection("Ипсилон", "Модерация")
        // Waits for the hide buttons before picking a row.
        app.waitFor("Скрыть")
        // Every organization of the server is listed (another test's may be there too): the one of its row.
        ui.onNode(hasText("Скрыть") and hasAnySibling(hasText("Ипсилон"))).performClick()
        app.waitFor("Выполнить")
        // Hiding asks for confirmation through "Выполнить".
        ui.onNodeWithText("Выполнить").performClick()
        // Once the organization is hidden, the row's action reads "Показать".
        app.waitFor("Показать")
        // The organization with this id must have a "hidden" value that parses as true.
        assertTrue(api { getAllOrganizations() }["organizations"]!!.jsonArray.single { it.jsonObject.s("id") == orgId }.jsonObject.s("hidden").toBoolean())
    }

    @Test
    fun requestPathShowsItsDelegations() {
        app.onboardingDone()
        app.signIn("Рената")
        val orgId = createOrg("Дельта")
        val sales = api { deptCreate(orgId, null, "Продажи", "") }.s("id")
        val id = api { reqV3Create(orgId, "Возврат", "Подробности", emptyList(), null, null) }.s("id")
        // One delegation to sales, which the path must show as "→ отдел" followed by the
        // department id.
        api { reqDelegate(id, sales, null, null) }
        app.launch()
        openSection("Дельта", "Заявки: исполнение")
        app.waitFor("Возврат", substring = true)
        ui.onNodeWithText("Возврат", substring = true).performClick()
        // The request's details come in above the history as a new list item, which composes the history
        // afresh (collapsed): it is opened once they are there.
        app.waitFor("Подробности")
        ui.onNodeWithText("Путь заявки").performClick()
        app.waitFor("→ отдел $sales", substring = true)
    }

    @Test
    fun requestDelegatedToAMemberIsInTheirListAndOpens() {
        app.onboardingDone()
        // Тимур's id, which lets Диана add him to her organization and delegate to him.
        val me = app.signIn("Тимур")
        StubPeer("Диана").use { diana ->
            val orgId = diana.createOrg("Каппа")
            diana.call("add_org_member", "org_id" to orgId, "user_id" to me)
            val service = diana.call("dept_create", "org_id" to orgId, "name" to "Сервис").s("id")
            val id = diana.call("req_v3_create", "org_id" to orgId, "subject" to "Протечка", "message" to "Второй этаж").s("id")
            // The request goes to the Сервис department with Тимур as the named user, so it
            // reaches his execution list even though he did not file it.
            diana.call("req_delegate", "request_id" to id, "department_id" to service, "to_user_id" to me)
            app.launch()
            openSection("Каппа", "Заявки: исполнение")
            app.waitFor("Протечка", substring = true)
            ui.onNodeWithText("Протечка", substring = true).performClick()
            // Opening the request shows its message, which proves he can read it.
            app.waitFor("Второй этаж")
        }
    }
}
