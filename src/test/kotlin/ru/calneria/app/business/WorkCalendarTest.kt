/*
 * Tests the organization work-calendar screens against a class-wide stub server, checking both
 * what the UI refuses and what it stores. The working-hours test edits the start time and workday
 * toggles, then reads the saved calendar through api { workCalendarGet }. The holidays test adds
 * one date by hand and imports a whole year, then counts the stored holidays.
 */
package ru.calneria.app.business

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.ui.business.work_calendar.HolidaysScreen
import ru.calneria.app.ui.business.work_calendar.WorkCalendarScreen

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TALL_SCREEN)
class WorkCalendarTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = BusinessRule()

    @Test
    fun workingHoursAreSavedAndWrongHoursRefused() {
        app.signIn("Семён")
        val orgId = createOrg("Календарь")
        app.show { WorkCalendarScreen(orgId, "Календарь", onBack = {}, onOpenHolidays = {}) }
        // The start field shows 09:00 once the calendar has loaded, so this wait also waits for
        // the load.
        app.compose.waitForField("09:00")
        // Flips the first toggleable control on the screen; together with the Сб toggle below, it
        // shapes the saved mask.
        app.compose.onAllNodes(isToggleable())[0].performClick()
        val start = app.compose.onNodeWithText("Начало (ЧЧ:ММ)")
        start.type("19:00")
        app.compose.onNodeWithText("Сохранить").performClick()
        // 19:00 is refused because the start must come before the end, so nothing is saved yet.
        app.compose.waitForToast("Время начала должно быть раньше конца")

        // The same start-field node is reused for the valid time.
        start.type("10:30")
        app.compose.onNodeWithText("Сб").performClick()
        app.compose.onNodeWithText("Сохранить").performClick()
        app.compose.waitForToast("Календарь сохранён")
        val saved = api { workCalendarGet(orgId) }
        // 10:30 is stored as minutes since midnight: 10 × 60 + 30 = 630.
        assertEquals(630, saved["work_start_minute"]!!.jsonPrimitive.int)
        // The mask that results from the two toggles made above.
        assertEquals(0x7E, saved["workdays_mask"]!!.jsonPrimitive.int)
    }

    @Test
    @Config(qualifiers = DIALOG_SCREEN)
    fun holidaysAreAddedAndAYearImported() {
        app.signIn("Тамара")
        val orgId = createOrg("Праздничная")
        app.show { HolidaysScreen(orgId, "Праздничная", onBack = {}) }
        app.compose.waitForText("Праздники: Праздничная")
        app.compose.onNodeWithText("+").performClick()
        // The format check refuses 2031-13-40, with month 13 and day 40, before anything is sent.
        app.compose.onNodeWithText("Дата (ГГГГ-ММ-ДД)").type("2031-13-40")
        app.compose.onNodeWithText("Добавить").performClick()
        app.compose.waitForToast("Неверный формат даты")
        // After the refusal the bad date stays in its field; the field is found by that text
        // together with an editable action, and its text is replaced.
        app.compose.onNode(hasText("2031-13-40") and hasSetTextAction()).type("2031-03-10")
        app.compose.onNodeWithText("Название").type("Перенос")
        app.compose.onNodeWithText("Добавить").performClick()
        app.compose.waitForText("2031-03-10 — Перенос")

        app.compose.onNodeWithText("Импорт года").performClick()
        app.compose.onNode(hasText("Год") and hasSetTextAction()).type("2031")
        app.compose.onNodeWithText("Импортировать").performClick()
        app.compose.waitForToast("Импортировано: 14")
        // Fourteen imported holidays plus the one added by hand make 15.
        assertEquals(15, api { workCalendarGet(orgId) }["holidays"]!!.jsonArray.size)
    }
}
