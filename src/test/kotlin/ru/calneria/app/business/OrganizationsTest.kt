/*
 * Drives the organization screens of the business area under Robolectric, against one stub server
 * for the class and a fresh BusinessRule for each test that signs a user in and hosts the
 * composable under test. Some tests swap screens through a Compose state variable read inside
 * app.show. Others build a small NavHost whose start destination navigates straight to the route
 * under test, so route arguments and wiring are exercised as in the app. Screen callbacks are
 * captured into local lists or flags and asserted afterwards, and saved data is read back through
 * api calls.
 */
package ru.calneria.app.business

import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.navigation.OrgDocsAuditComposable
import ru.calneria.app.navigation.TasksRoute
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.BusinessScreen
import ru.calneria.app.ui.business.CreateOrgScreen
import ru.calneria.app.ui.business.OrgSettingsScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class OrganizationsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    /**
     * JUnit creates a new test instance for every test method, so each test gets its own
     * BusinessRule.
     */
    @get:Rule val app = BusinessRule()

    @Test
    fun createdOrganizationShowsInTheBusinessListWithItsSections() {
        app.signIn("Анна")
        // This is Compose state, so when the CreateOrgScreen back callback flips it, app.show
        // recomposes into BusinessScreen.
        var creating by mutableStateOf(true)
        // Records each "section/name" pair reported by the business list, in tap order.
        val opened = mutableListOf<String>()
        app.show {
            if (creating) CreateOrgScreen(onBack = { creating = false })
            else BusinessScreen(onOrgSection = { _, section, name -> opened += "$section/$name" })
        }
        // Tapping Create before any field is filled must be refused with the "Введите название"
        // toast.
        app.compose.onNodeWithText("Создать").performClick()
        app.compose.waitForToast("Введите название")

        app.compose.onNodeWithText("Название *").type("Вектор")
        app.compose.onNodeWithText("Краткое название").type("Вектор")
        app.compose.onNodeWithText("Создать").performClick()
        // The business list appears only after creation has called onBack; its header and then the
        // new organization confirm both steps.
        app.compose.waitForText("Мой бизнес")
        app.compose.waitForText("Вектор")
        // Tapping "owner" and then "Сотрудники" must yield exactly one callback, "staff/Вектор":
        // the section key and the organization name.
        app.compose.onNodeWithText("owner").performClick()
        app.compose.onNodeWithText("Сотрудники").performClick()
        assertEquals(listOf("staff/Вектор"), opened)
    }

    @Test
    fun settingsAreSavedAndASubsidiaryIsCreatedFromThem() {
        app.signIn("Пётр")
        val orgId = createOrg("Альфа")
        // While this is null the settings screen shows; onCreateSubsidiary sets it to the parent
        // id, which switches to CreateOrgScreen for a child, and onBack clears it again.
        var parentForChild by mutableStateOf<String?>(null)
        app.show {
            parentForChild?.let { CreateOrgScreen(parentOrgId = it, onBack = { parentForChild = null }) }
                ?: OrgSettingsScreen(orgId, "Альфа", onBack = {}, onCreateSubsidiary = { parentForChild = it })
        }
        // Waits for the loaded settings to appear before editing them.
        app.compose.waitForField("ООО")
        app.compose.onNodeWithText("Город").type("Казань")
        app.compose.onNodeWithText("Сохранить").performClick()
        app.compose.waitForToast("Сохранено")
        // The city is read back from the server, so the test checks more than the toast.
        assertEquals("Казань", api { getOrgSettings(orgId) }["organization"]!!.jsonObject.s("city"))

        app.compose.onNodeWithText("Создать дочернюю организацию").performClick()
        app.compose.onNodeWithText("Название *").type("Альфа-Юг")
        app.compose.onNodeWithText("Создать").performClick()
        // After the child is created, onBack resets parentForChild and the settings screen
        // returns, where the subsidiaries section must list the new child.
        app.compose.waitForText("Дочерние организации")
        app.compose.waitForText("Альфа-Юг")
    }

    @Test
    fun withoutOrganizationsTheInvitationsAreStillReached() {
        app.signIn("Вера")
        // A plain var is enough here because only the assertion reads it, never the composition.
        var invitesOpened = false
        app.show { BusinessScreen(onOpenInvites = { invitesOpened = true }) }
        // A user with no organization sees the empty state, and the invitations entry must still
        // be reachable from it.
        app.compose.waitForText("Нет организаций")
        app.compose.onNodeWithText("Приглашения в организации").performClick()
        assertTrue(invitesOpened)
    }


    /** Navigation decodes path arguments once; the name reaches the screen as typed. */
    @Test
    fun businessRoutesShowTheOrganizationNameAsTyped() {
        app.signIn("Гость")
        // The name holds a plus sign, a percent sign and spaces, so encoding or decoding it the
        // wrong number of times would change the text.
        val name = "C++ и 100% качества"
        app.show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                // LaunchedEffect(Unit) runs once on first composition, so the route under test,
                // with orgId 1, is entered through the NavController as it is in the app.
                composable("start") { LaunchedEffect(Unit) { nav.navigate("bizTasks/1/${Uri.encode(name)}") } }
                // TasksRoute(nav) returns the destination content lambda, which is called with the
                // AnimatedContentScope receiver and the back stack entry.
                composable("bizTasks/{orgId}/{orgName}") { TasksRoute(nav)(this, it) }
            }
        }
        // The title must read "Задачи: " followed by exactly the typed name.
        app.compose.waitForText("Задачи: $name")
    }

    /** The business section "docs_audit" opens the docs area's audit of the organization. */
    @Test
    fun docsAuditListsTheOrganizationsDocumentEvents() {
        app.signIn("Ревизор")
        val orgId = createOrg("Архивная")
        // Creates a document through the API so that the audit holds an event made by the
        // signed-in user.
        api { docsCreate(orgId, "Устав", "Текст") }
        app.show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") { LaunchedEffect(Unit) { nav.navigate("orgDocsAudit/$orgId") } }
                composable("orgDocsAudit/{orgId}") { OrgDocsAuditComposable(nav)(this, it) }
            }
        }
        // The substring match passes as soon as the signed-in user's name appears anywhere in an
        // audit row.
        app.compose.waitForText("Ревизор", substring = true)
    }
}
