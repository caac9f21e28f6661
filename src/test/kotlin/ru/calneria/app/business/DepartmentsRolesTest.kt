/*
 * Tests the departments and roles screens, each shown on its own under BusinessRule with a stub
 * server that one class rule keeps for all tests here. Each test signs in, creates an organization
 * through the app's own TransportApi and passes its id to the screen. Results are read from
 * toasts, from screen text or, for roles, from the server again. The class runs on TALL_SCREEN;
 * the department test switches to DIALOG_SCREEN because it types into dialogs.
 */
package ru.calneria.app.business

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.departments.DepartmentsScreen
import ru.calneria.app.ui.business.roles.RolesScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class DepartmentsRolesTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun departmentAndSubdepartmentAreCreatedAndACycleIsRefused() {
        app.signIn("Ольга")
        val orgId = createOrg("Омега")
        app.show { DepartmentsScreen(orgId, "Омега", onBack = {}) }
        app.compose.waitForText("Создать первый отдел")
        app.compose.onNodeWithContentDescription("Новый отдел").performClick()
        app.compose.waitForText("Новый отдел")
        app.compose.onNodeWithText("Название").type("Продажи")
        app.compose.onNodeWithText("OK").performClick()
        // The toast «Создан» confirms the server call before the list is checked for the new name.
        app.compose.waitForToast("Создан")
        app.compose.waitForText("Продажи")

        // onNode needs a single match, so this works only while exactly one «Действия» node
        // exists.
        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("Добавить подотдел").performClick()
        app.compose.onNodeWithText("Название").type("Опт")
        app.compose.onNodeWithText("OK").performClick()
        app.compose.waitForText("Опт")

        // Отдел нельзя сделать подчинённым собственному подотделу.
        app.compose.onAllNodesWithContentDescription("Действия")[0].performClick()
        app.compose.onNodeWithText("Сделать подчинённым").performClick()
        // «Опт» is also in the list behind the dialog; the ancestor match picks the entry inside
        // the dialog.
        app.compose.onNode(hasText("Опт") and hasAnyAncestor(isDialog())).performClick()
        app.compose.onNodeWithText("OK").performClick()
        // The refusal arrives as a toast, which is the only check in this step.
        app.compose.waitForToast("Нельзя сделать отдел подчинённым своему потомку")
    }

    @Test
    fun roleIsCreatedFromAPresetAndSystemRolesKeepTheirName() {
        app.signIn("Павел")
        val orgId = createOrg("Сигма")
        app.show { RolesScreen(orgId, onBack = {}) }
        app.compose.waitForText("Владелец")
        app.compose.onNodeWithContentDescription("Создать роль").performClick()
        app.compose.onNodeWithText("Название роли").type("Диспетчер")
        // Choosing the preset fills in its permissions, and «Назначать исполнителей» must appear
        // among them before saving.
        app.compose.onNodeWithText("Диспетчер заявок").performClick()
        app.compose.waitForText("Назначать исполнителей")
        app.compose.onNodeWithText("Сохранить").performClick()
        app.compose.waitForText("Роли и права")
        app.compose.waitForText("Диспетчер")
        // single fails unless exactly one role is named «Диспетчер».
        val role = api { rolesList(orgId) }["roles"]!!.jsonArray.map { it.jsonObject }.single { it.s("name") == "Диспетчер" }
        val perms = api { rolesGet(role.s("id")) }["role"]!!.jsonObject["permissions"]!!.jsonArray.map { it.jsonObject.s("key") }
        // The saved role must hold requests.assign_executor, read back from the server rather than
        // from the screen.
        assertTrue("requests.assign_executor" in perms)

        // is_system приходит булевым: редактор системной роли не даёт менять название.
        app.compose.onNodeWithText("Владелец").performClick()
        app.compose.waitForText("Название роли")
        app.compose.onNodeWithText("Название роли").assertIsNotEnabled()
    }

    @Test
    fun myPermissionsListTheOwnersRights() {
        app.signIn("Рита")
        val orgId = createOrg("Тау")
        app.show { RolesScreen(orgId, onBack = {}) }
        app.compose.waitForText("Владелец")
        app.compose.onNodeWithContentDescription("Мои права").performClick()
        // substring is needed because the key is only part of a shown line.
        app.compose.waitForText("roles.manage", substring = true)
    }
}
