/*
 * Defines the work calendar settings model, the day-mask and time-of-day helpers, and two screens
 * over WorkCalendarViewModel: a settings form and a holiday list. The settings screen copies
 * loaded settings into separate state holders, shows minutes as HH:MM text and hands those holders
 * to a content builder. The holidays screen lists entries by id and opens dialogs to add one entry
 * or import a whole year. Both screens call vm.setOrg whenever orgId changes.
 */
package ru.calneria.app.ui.business.work_calendar

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.calneria.app.ui.business.work_calendar.ComposableSingletonsWorkCalendarScreenKt as Labels

/** Настройки рабочего календаря; минуты от полуночи, маска дней: бит 1 — понедельник … бит 7 — воскресенье. */
data class WorkCalendarSettings(
    val enabled: Boolean = false,
    val timezone: String = "Europe/Moscow",
    val workdaysMask: Int = 0x3E,
    val workStartMinute: Int = 540,
    val workEndMinute: Int = 1080,
    val lunchStartMinute: Int? = null,
    val lunchEndMinute: Int? = null,
)

/** Праздник или перенесённый рабочий день ([isWorkday]). */
data class WorkHolidayItem(val id: String, val date: String, val name: String, val isWorkday: Boolean)

internal val DAY_LABELS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

internal val TIMEZONES = listOf(
    "Europe/Kaliningrad", "Europe/Moscow", "Europe/Samara", "Asia/Yekaterinburg", "Asia/Omsk", "Asia/Novosibirsk",
    "Asia/Krasnoyarsk", "Asia/Irkutsk", "Asia/Yakutsk", "Asia/Vladivostok", "Asia/Magadan", "Asia/Kamchatka", "UTC",
)

/**
 * Tests bit number day. Example with the default mask 0x3E: day 1 gives 0x3E and 2 = 2, so true;
 * day 6 gives 0x3E and 64 = 0, so false.
 */
internal fun maskHasDay(mask: Int, day: Int) = mask and (1 shl day) != 0

/**
 * Sets the bit with or and clears it by and-ing with the inverted bit. Example: maskSetDay(0x3E,
 * 6, true) gives 0x7E, and maskSetDay(0x3E, 1, false) gives 0x3C.
 */
internal fun maskSetDay(mask: Int, day: Int, on: Boolean) = if (on) mask or (1 shl day) else mask and (1 shl day).inv()

/** "ЧЧ:ММ" → минуты от полуночи; null, если строка не время суток. */
internal fun hhmmToMinutes(s: String): Int? {
    // Exactly one colon is required, so "08:30:00" and "0830" both give null.
    val parts = s.trim().split(":")
    if (parts.size != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // The range check comes after parsing: " 9:05" trims to 9*60+5 = 545, while "24:00" and
    // "12:60" give null.
    return if (h in 0..23 && m in 0..59) h * 60 + m else null
}

/**
 * Reverses hhmmToMinutes for 0..1439, so 545 becomes "09:05". Hours are not wrapped, so larger
 * inputs give hours above 23.
 */
private fun minutesToHhmm(m: Int) = "%02d:%02d".format(m / 60, m % 60)

internal fun showToast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()

@Composable
fun WorkCalendarScreen(
    orgId: String,
    orgName: String,
    onBack: () -> Unit,
    onOpenHolidays: () -> Unit,
    vm: WorkCalendarViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(orgId) { vm.setOrg(orgId) }
    val settings = vm.settings.collectAsState()
    val isLoading = vm.isLoading.collectAsState()
    val holidays = vm.holidays.collectAsState()
    // These fields hold placeholders until the effect below copies in the settings. 0x3E sets bits
    // 1 to 5, which is Monday to Friday under the model's bit rule, the same as the model default.
    val enabled = remember { mutableStateOf(false) }
    val tzMenuOpen = remember { mutableStateOf(false) }
    val timezone = remember { mutableStateOf("") }
    val workdaysMask = remember { mutableStateOf(0x3E) }
    val startStr = remember { mutableStateOf("") }
    val endStr = remember { mutableStateOf("") }
    val lunchOn = remember { mutableStateOf(false) }
    val lunchStartStr = remember { mutableStateOf("") }
    val lunchEndStr = remember { mutableStateOf("") }
    // Форма заполняется заново после каждой загрузки настроек с сервера.
    LaunchedEffect(settings.value) {
        // The effect is keyed on the settings value, and data class equality means reloading
        // identical settings does not overwrite unsaved edits. Any change in any field rewrites
        // every form field.
        val s = settings.value
        enabled.value = s.enabled
        timezone.value = s.timezone
        workdaysMask.value = s.workdaysMask
        startStr.value = minutesToHhmm(s.workStartMinute)
        endStr.value = minutesToHhmm(s.workEndMinute)
        // Lunch counts as on only when a start minute exists; the end minute is not checked for
        // this.
        lunchOn.value = s.lunchStartMinute != null
        // Without lunch, the fields get 13:00 and 14:00, so turning lunch on shows ready-made
        // times.
        lunchStartStr.value = s.lunchStartMinute?.let(::minutesToHhmm) ?: "13:00"
        lunchEndStr.value = s.lunchEndMinute?.let(::minutesToHhmm) ?: "14:00"
    }
    // The MutableState holders themselves are passed, not their values, so the content reads and
    // writes the same state this screen fills from the server.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Рабочий календарь · $orgName") }, navigationIcon = { BackIconButton(onBack) }) },
        content = WorkCalendarScreenContent(isLoading, enabled, tzMenuOpen, timezone, workdaysMask, startStr, endStr, lunchOn,
            lunchStartStr, lunchEndStr, scope, ctx, vm, onOpenHolidays, holidays),
    )
}

/**
 * Lists holidays and moved workdays, with an add dialog and a year import dialog. Each dialog is
 * toggled by a local boolean and composed before the scaffold.
 */
@Composable
fun HolidaysScreen(orgId: String, orgName: String, onBack: () -> Unit, vm: WorkCalendarViewModel = viewModel()) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(orgId) { vm.setOrg(orgId) }
    val holidays = vm.holidays.collectAsState()
    val importOpen = remember { mutableStateOf(false) }
    val addOpen = remember { mutableStateOf(false) }

    if (addOpen.value) {
        // Remembered inside the if block, so the fields start empty again each time the add dialog
        // opens.
        val date = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        val isWorkday = remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { addOpen.value = false },
            title = Labels.lambda_15,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(date.value, { date.value = it }, label = { Text("Дата (ГГГГ-ММ-ДД)") }, singleLine = true)
                    OutlinedTextField(name.value, { name.value = it }, label = Labels.lambda_16, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(isWorkday.value, { isWorkday.value = it })
                        Text("Рабочий день (перенос)")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Date and name are trimmed before sending. The dialog closes only on
                        // success, so after a failure the typed values stay for correction.
                        vm.addHoliday(date.value.trim(), name.value.trim(), isWorkday.value)
                            .onSuccess { addOpen.value = false; showToast(ctx, "Добавлено") }
                            .onFailure { showToast(ctx, vm.userMessage(it)) }
                    }
                }, content = Labels.lambda_13)
            },
            dismissButton = { TextButton(onClick = { addOpen.value = false }, content = Labels.lambda_14) },
        )
    }
    if (importOpen.value) {
        // Defaults to the current year from the device clock.
        val year = remember { mutableStateOf(java.time.LocalDate.now().year.toString()) }
        // A year that does not parse only shows a toast. On a valid year this click handler itself
        // leaves the dialog open; importOpen is passed on to importHolidayYear.
        AlertDialog(
            onDismissRequest = { importOpen.value = false },
            title = Labels.lambda_21,
            text = { OutlinedTextField(year.value, { year.value = it }, label = Labels.lambda_22, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    val y = year.value.trim().toIntOrNull()
                    if (y == null) showToast(ctx, "Введите год") else scope.launch { importHolidayYear(vm, y, ctx, importOpen) }
                }, content = Labels.lambda_19)
            },
            dismissButton = { TextButton(onClick = { importOpen.value = false }, content = Labels.lambda_20) },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { HolidaysOrgTitle(orgName) },
                navigationIcon = { HolidaysBackButton(onBack) },
                actions = { HolidaysImportButton(importOpen) },
            )
        },
        floatingActionButton = { FloatingActionButton(onClick = { addOpen.value = true }, content = Labels.lambda_11) },
    ) { padding ->
        val items = holidays.value
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Keyed by holiday id. Each row receives the whole list and its own index, together
            // with the scope, view model and context.
            items(items.size, key = { items[it].id }) { HolidayListItem(items, it, scope, vm, ctx) }
        }
    }
}
