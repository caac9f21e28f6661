/*
 * Exercises the request module end to end: filing, status changes, categories, delegation, hiding
 * from participants, visibility by role, executors and extensions, timer templates and analytics
 * export. Each test seeds an organization and requests through api, shows a single screen and
 * drives it by visible text and content descriptions. It then checks the server state, either
 * through api or through a StubPeer acting as another user. Tests that open dialogs override the
 * class-level TALL_SCREEN qualifiers with DIALOG_SCREEN.
 */
package ru.calneria.app.business

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.RequestsScreen
import ru.calneria.app.ui.business.requests.RequestAnalyticsScreen
import ru.calneria.app.ui.business.requests.RequestsModuleScreen
import ru.calneria.app.ui.business.requests.TimerTemplatesScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class RequestsTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    /**
     * Files a request with the given subject and a fixed message, then returns the new request's
     * id.
     */
    private fun request(orgId: String, subject: String) =
        api { reqV3Create(orgId, subject, "Подробности", emptyList(), null, null) }.s("id")

    @Test
    fun requestIsFiledTakenAndDiscussed() {
        app.signIn("Заявитель")
        val orgId = createOrg("Сервис")
        app.show { RequestsModuleScreen(orgId, "Сервис", onBack = {}) }
        // A new organization has no requests, so the empty state must show before the new-request
        // button is pressed.
        app.compose.waitForText("Заявок нет")
        app.compose.onNodeWithContentDescription("Новая заявка").performClick()
        // The category "Прочее" is offered even though this test creates no category.
        app.compose.waitForText("Прочее")
        app.compose.onNodeWithText("Прочее").performClick()
        // Create with an empty subject is refused with a toast before any field is filled.
        app.compose.onNodeWithText("Создать").performClick()
        app.compose.waitForToast("Введите тему")
        app.compose.onNodeWithText("Тема").type("Сломан принтер")
        app.compose.onNodeWithText("Сообщение").type("Третий этаж")
        app.compose.onNodeWithText("Создать").performClick()
        app.compose.waitForText("Сломан принтер")

        // A substring match is used because the list row carries more text than the subject alone.
        app.compose.onNodeWithText("Сломан принтер", substring = true).performClick()
        app.compose.waitForText("Третий этаж")
        // The actions menu is reopened for each transition, and each resulting status line reads
        // "status · priority".
        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("Принять").performClick()
        app.compose.waitForText("Принята · normal")
        app.compose.onNodeWithText("Сообщение").type("Уже иду")
        // The message sent from the detail must then appear in the request's thread.
        app.compose.onNodeWithContentDescription("Отправить").performClick()
        app.compose.waitForText("Уже иду")
        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("В работу").performClick()
        app.compose.waitForText("В работе · normal")
    }

    @Test
    fun requestsListShowsAndMovesTheStatus() {
        app.signIn("Диспетчер")
        val orgId = createOrg("Вызовы")
        request(orgId, "Нет света")
        app.show { RequestsScreen(orgId, "Вызовы", onBack = {}) }
        app.compose.waitForText("Нет света")
        // A fresh request carries the "Новая" status label.
        app.compose.onNodeWithText("Новая").assertExists()
        app.compose.onNodeWithText("Решена").performClick()
        // Waits until "Решена" shows as non-clickable text, which marks it as the current status
        // rather than the option button.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Решена") and !hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // The "Решена" label maps to the server status "completed", and single() also proves that
        // only one request exists.
        assertEquals("completed", api { reqV3List(orgId) }["items"]!!.jsonArray.single().jsonObject.s("status"))
    }

    /** The archive button of a category shows its icon; the request is then delegated to another department. */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun categoriesAreManagedAndARequestDelegated() {
        app.signIn("Управляющий")
        val orgId = createOrg("Холдинг")
        api { deptCreate(orgId, null, "Бухгалтерия", "") }
        val id = request(orgId, "Счёт на оплату")
        app.show { RequestsModuleScreen(orgId, "Холдинг", onBack = {}) }
        app.compose.waitForText("Счёт на оплату", substring = true)
        // The app bar's second icon without a label opens the categories (the first is Back).
        app.compose.onAllNodes(hasContentDescription("") and hasClickAction())[1].performClick()
        // If the app bar's icons change order, index 1 opens another screen and this field is not
        // found.
        app.compose.onNodeWithText("Имя").type("ИТ")
        app.compose.onNodeWithText("Создать").performClick()
        // Waits for the new category's archive button to appear before pressing it.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasContentDescription("В архив")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithContentDescription("В архив").performClick()
        // Archiving removes "ИТ" from the list, so the wait ends only when no node shows that
        // text.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("ИТ")).fetchSemanticsNodes().isEmpty() }
        app.compose.onNodeWithContentDescription("Назад").performClick()

        app.compose.onNodeWithText("Счёт на оплату", substring = true).performClick()
        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("Делегировать").performClick()
        // Matching is limited to the dialog so that the department and the confirm button are not
        // confused with equal texts behind it, such as the "Делегировать" menu item.
        app.compose.onNode(hasText("Бухгалтерия") and hasAnyAncestor(isDialog())).performClick()
        app.compose.onNode(hasText("Делегировать") and hasAnyAncestor(isDialog())).performClick()
        app.compose.waitForToast("Делегировано")
        val history = api { reqDelegateHistory(id) }["items"]!!.jsonArray
        // Exactly one history record must exist, of kind "delegate".
        assertEquals("delegate", history.single().jsonObject.s("delegation_kind"))
    }

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun hiddenParticipantNoLongerSeesTheRequest() {
        StubPeer("Администратор").use { peer ->
            app.signIn("Руководитель")
            val orgId = createOrg("Тайная")
            // The peer joins as admin so that it can see the request before it is hidden.
            api { addOrgMember(orgId, buildJsonObject { put("user_id", peer.userId); put("role", "admin") }) }
            val id = request(orgId, "Премии")
            // Baseline: the peer sees the one request before any hiding.
            assertEquals(1, peer.call("req_v3_list", "org_id" to orgId)["items"]!!.jsonArray.size)
            app.show { RequestsModuleScreen(orgId, "Тайная", onBack = {}) }
            app.compose.waitForText("Премии", substring = true)
            app.compose.onNodeWithText("Премии", substring = true).performClick()
            app.compose.onNodeWithContentDescription("Действия").performClick()
            app.compose.onNodeWithText("Скрыть от участников").performClick()
            // The hide dialog takes a raw user id.
            app.compose.onNodeWithText("user_id").type(peer.userId)
            app.compose.onNodeWithText("Скрыть").performClick()
            // Waits for the peer's name to show on the request screen after hiding.
            app.compose.waitForText("Администратор")
            assertEquals(0, peer.call("req_v3_list", "org_id" to orgId)["items"]!!.jsonArray.size)
            // A direct fetch by id is also refused with FORBIDDEN, so the request is not merely
            // filtered out of the list.
            assertEquals("FORBIDDEN", peer.call("req_v3_get", "request_id" to id).s("error"))
        }
    }

    /** A plain member sees only its own requests; a role inheriting the owner's rights shows the others'. */
    @Test
    fun othersRequestsShowOnlyWithARoleThatGrantsThem() {
        StubPeer("Начальник").use { peer ->
            val me = app.signIn("Работник")
            val orgId = peer.createOrg("Иерархия")
            // No role is given, so this user starts as a plain member.
            peer.call("add_org_member", "org_id" to orgId, "user_id" to me)
            peer.call("req_v3_create", "org_id" to orgId, "subject" to "Бюджет")
            request(orgId, "Отпуск")
            app.show { RequestsModuleScreen(orgId, "Иерархия", onBack = {}) }
            app.compose.waitForText("Отпуск", substring = true)
            // Before any role is assigned, the peer's request is absent from this user's list.
            app.compose.onNodeWithText("Бюджет", substring = true).assertDoesNotExist()

            // Finds the built-in role named "Владелец" in the peer's organization; single() fails
            // the test if that role is missing or appears twice.
            val owner = peer.call("roles_list", "org_id" to orgId)["roles"]!!.jsonArray.map { it.jsonObject }.single { it.s("name") == "Владелец" }
            // A new role whose parent is the owner role inherits the owner's rights once it is
            // assigned to this user.
            val auditor = peer.call("roles_create", "org_id" to orgId, "name" to "Аудитор", "parent_role_id" to owner.s("id")).s("id")
            peer.call("roles_assign", "org_id" to orgId, "user_id" to me, "role_id" to auditor)
            // A tap on the open tab reloads it (a tap on «Мои» first raced its answer against this one's).
            app.compose.onNodeWithText("Все").performClick()
            // After the reload, the peer's request must now be listed.
            app.compose.waitForText("Бюджет", substring = true)
        }
    }

    /** Delegating back to a department the request has already left asks for a confirmation first. */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun delegationBackToAnEarlierDepartmentIsConfirmed() {
        app.signIn("Маршрутизатор")
        val orgId = createOrg("Кольцевая")
        val sales = api { deptCreate(orgId, null, "Продажи", "") }.s("id")
        val support = api { deptCreate(orgId, null, "Поддержка", "") }.s("id")
        val id = request(orgId, "Возврат товара")
        // Seeds two delegations, first to sales and then to support, so sales is a department the
        // request has already left.
        api { reqDelegate(id, sales, null, null); reqDelegate(id, support, null, null) }
        app.show { RequestsModuleScreen(orgId, "Кольцевая", onBack = {}) }
        app.compose.waitForText("Возврат товара", substring = true)
        app.compose.onNodeWithText("Возврат товара", substring = true).performClick()
        // Delegation leaves the status at "Новая".
        app.compose.waitForText("Новая · normal")
        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("Делегировать").performClick()
        app.compose.onNode(hasText("Продажи") and hasAnyAncestor(isDialog())).performClick()
        app.compose.onNode(hasText("Делегировать") and hasAnyAncestor(isDialog())).performClick()
        // Delegating back to sales brings up the confirmation prompt.
        app.compose.waitForText("Подтвердите делегирование.")
        app.compose.onNodeWithText("Подтвердить").performClick()
        app.compose.waitForToast("Делегировано")
        assertEquals(sales, api { reqV3Get(id) }.s("current_owner_dept_id"))
        // Three history entries: the two seeded delegations plus the confirmed one, which makes
        // sales the current owner again.
        assertEquals(3, api { reqDelegateHistory(id) }["items"]!!.jsonArray.size)
    }

    /** The owner assigns itself as executor; as executor it may then ask for more time (not zero hours). */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun executorIsAssignedAndAsksForMoreTime() {
        val me = app.signIn("Исполнитель")
        val orgId = createOrg("Подряд")
        val id = request(orgId, "Замена замка")
        app.show { RequestsModuleScreen(orgId, "Подряд", onBack = {}) }
        app.compose.waitForText("Замена замка", substring = true)
        app.compose.onNodeWithText("Замена замка", substring = true).performClick()
        app.compose.waitForText("Назначить исполнителя")
        app.compose.onNodeWithText("Назначить исполнителя").performClick()
        // Assigning with nobody selected is refused with a toast.
        app.compose.onNodeWithText("Назначить").performClick()
        app.compose.waitForToast("Выберите хотя бы одного")
        // The signed-in user's name is offered as a choice, and picking it assigns that user as
        // executor.
        app.compose.onNodeWithText("Исполнитель").performClick()
        app.compose.onNodeWithText("Назначить").performClick()
        // The detail lists executors by user id, which matches the id returned by signIn.
        app.compose.waitForText("Исполнители: $me")
        assertEquals(me, api { reqV3Get(id) }["executors"]!!.jsonArray.single().jsonObject.s("user_id"))

        app.compose.onNodeWithContentDescription("Действия").performClick()
        app.compose.onNodeWithText("Запросить продление").performClick()
        // An extension of zero hours is refused with a toast.
        app.compose.onNodeWithText("Продлить на").type("0")
        app.compose.onNodeWithText("Отправить").performClick()
        app.compose.waitForToast("Срок должен быть положительным")
        app.compose.onNodeWithText("Продлить на").type("3")
        app.compose.onNodeWithText("Причина").type("Нет деталей")
        app.compose.onNodeWithText("Отправить").performClick()
        // Ends when no node reads "Запросить продление", so both the dialog and its menu item are
        // gone.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Запросить продление")).fetchSemanticsNodes().isEmpty() }
    }

    /** A template bound to a category sets the deadline of the requests filed in it. */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun timerBoundToACategorySetsTheDeadline() {
        app.signIn("Нормировщик")
        val orgId = createOrg("Сроки")
        api {
            reqTimerTemplateCreate(orgId, buildJsonObject {
                // Pickup is 60 minutes and completion 1440 minutes; only the completion time is
                // checked below.
                put("name", "Сутки"); put("pickup_minutes", 60); put("completion_minutes", 1440)
            })
        }
        app.show { TimerTemplatesScreen(orgId, onBack = {}) }
        app.compose.waitForText("Сутки")
        app.compose.onNodeWithText("Категории").performClick()
        app.compose.waitForText("Прочее")
        // onNode needs a single match, so the dialog must hold exactly one toggleable, the
        // checkbox for "Прочее".
        app.compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        app.compose.onNodeWithText("Сохранить").performClick()
        // The saved binding shows the category with a folder mark on the template.
        app.compose.waitForText("📂 Прочее")
        // The request is filed after the binding is saved, so the template must apply to it.
        val created = api { reqV3Get(request(orgId, "Пропуск")) }
        val eta = java.time.Instant.parse(created.s("eta_at"))
        // eta_at minus created_at must be exactly 1440 minutes, the template's completion time;
        // toMinutes drops any leftover seconds.
        assertEquals(1440L, java.time.Duration.between(java.time.Instant.parse(created.s("created_at")), eta).toMinutes())
    }

    /** Reopening a template keeps durations that are not whole hours. */
    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun timerTemplateKeepsItsMinutesWhenSavedAgain() {
        app.signIn("Хронометрист")
        val orgId = createOrg("Таймеры")
        api {
            reqTimerTemplateCreate(orgId, buildJsonObject {
                // 90 and 150 are not whole hours and 30 is under an hour, so any rounding to hours
                // in the editor would change them.
                put("name", "Срочно"); put("pickup_minutes", 90); put("completion_minutes", 150); put("reminder_before_minutes", 30)
            })
        }
        app.show { TimerTemplatesScreen(orgId, onBack = {}) }
        app.compose.waitForText("Срочно")
        app.compose.onNodeWithText("Редактировать").performClick()
        // Saves without changing anything.
        app.compose.onNodeWithText("Сохранить").performClick()
        // The editor titled "Редактирование шаблона" closing signals that the save has finished.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Редактирование шаблона")).fetchSemanticsNodes().isEmpty() }
        val tpl: JsonObject = api { reqTimerTemplatesList(orgId, false) }["items"]!!.jsonArray.single().jsonObject
        // All three stored values must equal the ones created, in the order pickup, completion,
        // reminder.
        assertEquals(listOf(90, 150, 30), listOf("pickup_minutes", "completion_minutes", "reminder_before_minutes").map { tpl[it]!!.jsonPrimitive.int })
    }

    @Test
    fun analyticsSummarizeAndExport() {
        app.signIn("Аналитик")
        val orgId = createOrg("Метрики")
        val id = request(orgId, "Первая")
        request(orgId, "Вторая")
        // Only the first request goes through accept, work and complete; the second stays new, so
        // one of two requests is done.
        api { reqV3Accept(id); reqV3Work(id); reqV3Complete(id) }
        app.show { RequestAnalyticsScreen(orgId, "Метрики", onBack = {}) }
        app.compose.waitForText("Выполнено")
        // "1 (50%)" means one completed request out of two.
        app.compose.onNodeWithText("1 (50%)").assertExists()
        app.compose.onNodeWithText("По категориям").performClick()
        app.compose.waitForText("Прочее")
        app.compose.onNodeWithText("CSV").performClick()
        // The export reports the saved file's path in a toast that starts with "Сохранено: ", and
        // the path is taken from that toast.
        app.compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Сохранено: ") == true }
        val file = File(ShadowToast.getTextOfLatestToast().removePrefix("Сохранено: "))
        // The by_category row for "Прочее" must carry 2 and 1, matching the two requests and the
        // one completed.
        assertTrue(file.readText().contains("by_category,Прочее,2,1,0"))
    }
}
