/*
 * Drives the business screens under Robolectric against a stub server shared by the whole class.
 * It checks that vacancies, applications, résumés and tasks made in the UI land on the server, and
 * that actions taken on the server show in the UI. Each test signs in through BusinessRule and
 * hosts screens in app.show; to move between screens it assigns a Compose state variable that the
 * hosted lambda reads. A StubPeer plays a second account through raw server calls, and api { }
 * reads the server back as the signed-in user so the stored result can be asserted.
 */
package ru.calneria.app.business

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.ApplicationsScreen
import ru.calneria.app.ui.business.CreateTaskScreen
import ru.calneria.app.ui.business.CreateVacancyScreen
import ru.calneria.app.ui.business.DirectoryScreen
import ru.calneria.app.ui.business.ResumeScreen
import ru.calneria.app.ui.business.TasksScreen
import ru.calneria.app.ui.business.VacanciesScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class VacanciesTasksTest {
    /**
     * A class rule, so one stub server serves every test in the class while BusinessRule is set up
     * anew for each test.
     */
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    @Test
    fun postedVacancyGetsAPeersApplicationThatIsAccepted() {
        // use closes the peer even when an assertion fails, so the second account does not linger
        // into later tests.
        StubPeer("Соискатель").use { peer ->
            app.signIn("Работодатель")
            val orgId = createOrg("Найм")
            // Backed by mutableStateOf, so an assignment from a screen callback or from the test
            // body recomposes the hosted content; a plain var would leave the old screen in place.
            var screen by mutableStateOf("create")
            app.show {
                when (screen) {
                    "create" -> CreateVacancyScreen(orgId, onBack = { screen = "list" })
                    "list" -> VacanciesScreen(orgId, "Найм", onBack = {}, onCreateVacancy = { screen = "create" })
                    else -> ApplicationsScreen(orgId, "Найм", onBack = {})
                }
            }
            app.compose.onNodeWithText("Название *").type("Инженер-наладчик")
            app.compose.onNodeWithText("Зарплата (диапазон)").type("100–150 тыс.")
            // Publishing calls onBack, which sets screen to "list", so the title wait below runs
            // against VacanciesScreen.
            app.compose.onNodeWithText("Опубликовать").performClick()
            app.compose.waitForText("Инженер-наладчик")
            // The list shows the salary after a money emoji, so the exact text has to include it.
            app.compose.onNodeWithText("💰 100–150 тыс.").assertExists()

            // single() fails unless the org has exactly one vacancy, so this also catches a
            // publish that created a duplicate.
            val vacancy = peer.call("get_vacancies", "org_id" to orgId)["vacancies"]!!.jsonArray.single().jsonObject
            peer.call("apply_for_vacancy", "vacancy_id" to vacancy.s("id"), "cover_letter" to "Опыт 5 лет")
            // The switch comes after the peer has applied, so ApplicationsScreen loads with the
            // application already on the server.
            screen = "applications"
            app.compose.waitForText("Соискатель")
            app.compose.onNodeWithText("Опыт 5 лет").assertExists()
            app.compose.onNodeWithText("Принят").performClick()
            // Waits until no "Новый" label is left, meaning the new status has reached the screen,
            // before the server is read.
            app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Новый")).fetchSemanticsNodes().isEmpty() }
            // The screen shows "Принят", while the server stores the status as "accepted".
            val status = api { getApplications(orgId) }["applications"]!!.jsonArray.single().jsonObject.s("status")
            assertEquals("accepted", status)
        }
    }

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun applyingToAnotherOrganizationsVacancyReachesItsEmployer() {
        StubPeer("Наниматель").use { peer ->
            app.signIn("Кандидат")
            // The peer owns this org, so the signed-in user applies to a vacancy of an
            // organization it is not part of.
            val orgId = peer.createOrg("Чужая")
            peer.call("create_vacancy", "org_id" to orgId, "title" to "Курьер")
            app.show { VacanciesScreen(orgId, "Чужая", onBack = {}) }
            app.compose.waitForText("Курьер")
            app.compose.onNodeWithText("Откликнуться").performClick()
            app.compose.onNodeWithText("Сопроводительное письмо (необязательно)").type("Есть велосипед")
            // Once the dialog is open, two nodes read "Откликнуться"; restricting the match to one
            // inside a dialog picks the confirm button rather than the list item's button.
            app.compose.onNode(hasText("Откликнуться") and hasAnyAncestor(isDialog())).performClick()
            // Polls as the employer, through the peer, so the check proves the application reached
            // the vacancy's owner.
            app.compose.waitUntil(10_000) {
                peer.call("get_applications", "org_id" to orgId)["applications"]!!.jsonArray.isNotEmpty()
            }
            val app0 = peer.call("get_applications", "org_id" to orgId)["applications"]!!.jsonArray.single().jsonObject
            assertEquals("Есть велосипед", app0.s("cover_letter"))
        }
    }

    @Test
    fun resumeIsCreatedAndDeleted() {
        app.signIn("Резюмист")
        app.show { ResumeScreen(onBack = {}) }
        app.compose.waitForText("Резюме пока нет")
        app.compose.onNodeWithText("Создать резюме").performClick()
        // The first press, made with an empty title, is refused with a toast.
        app.compose.waitForToast("Введите название")
        app.compose.onNodeWithText("Название *").type("Android-разработчик")
        app.compose.onNodeWithText("Навыки").type("Kotlin")
        app.compose.onNodeWithText("Создать резюме").performClick()
        app.compose.waitForText("Навыки: Kotlin")
        // Deleting is reached by long-pressing the résumé card, which offers "Удалить".
        app.compose.onNodeWithText("Навыки: Kotlin").performTouchInput { longClick() }
        app.compose.onNodeWithText("Удалить").performClick()
        app.compose.waitForText("Резюме пока нет")
    }

    @Test
    fun createdTaskIsListedAndItsStatusChanged() {
        app.signIn("Постановщик")
        val orgId = createOrg("Задачная")
        var creating by mutableStateOf(false)
        app.show {
            if (creating) CreateTaskScreen(orgId, onBack = { creating = false })
            else TasksScreen(orgId, "Задачная", onBack = {}, onCreateTask = { creating = true })
        }
        // The empty-list text shows once the first load has finished, before any task exists.
        app.compose.waitForText("Нет задач")
        app.compose.onNodeWithContentDescription("Создать").performClick()
        // Sending with no title is refused with a toast, the same way as on the résumé screen.
        app.compose.onNodeWithText("Отправить задание").performClick()
        app.compose.waitForToast("Введите название")
        app.compose.onNodeWithText("Название *").type("Квартальный отчёт")
        app.compose.onNodeWithText("Дедлайн").type("2031-04-01")
        app.compose.onNodeWithText("Отправить задание").performClick()
        app.compose.waitForText("Квартальный отчёт")
        // Tapping the "Новая" status opens the list of statuses, and "В работе" is picked from it.
        app.compose.onNodeWithText("Новая").performClick()
        app.compose.onNodeWithText("В работе").performClick()
        app.compose.waitForText("В работе")
        val status = api { getOrgTasks(orgId) }["tasks"]!!.jsonArray.single().jsonObject.s("status")
        // Unlike application statuses, a task's status is stored as the same Russian label the
        // screen shows.
        assertEquals("В работе", status)
    }

    /** An organization's lists are its members': to anyone else the refusal shows, not an empty list. */
    @Test
    fun refusedTaskAndDirectoryListsShowTheError() {
        // The owner creates the org and the signed-in user never joins it, so the server refuses
        // both screens' loads.
        StubPeer("Владелец Сигмы").use { owner ->
            app.signIn("Посторонний")
            val orgId = owner.createOrg("Сигма")
            var directory by mutableStateOf(false)
            app.show {
                if (directory) DirectoryScreen(orgId, "Сигма", onBack = {})
                else TasksScreen(orgId, "Сигма", onBack = { directory = true })
            }
            // The refusal reaches the user as a toast that carries the server's error code.
            app.compose.waitForToast("Ошибка: FORBIDDEN")
            // Clears the recorded toasts, so the second wait cannot be met by the toast
            // TasksScreen already showed.
            ShadowToast.reset()
            // TasksScreen's back callback sets directory, which swaps in DirectoryScreen for the
            // same org.
            app.compose.onNodeWithContentDescription("Назад").performClick()
            app.compose.waitForText("Сигма — Справочник")
            app.compose.waitForToast("Ошибка: FORBIDDEN")
        }
    }
}
