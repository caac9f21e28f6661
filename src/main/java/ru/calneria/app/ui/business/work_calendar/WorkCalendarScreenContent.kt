/*
 * Builds the work-calendar settings screen as a lambda that takes the surrounding padding and
 * shows either a centred spinner while loading or a scrollable form. The form reads and writes the
 * MutableState holders passed in by the caller, so every edit lands in the caller's state, and
 * this function keeps only the scroll position itself. The master switch gates editing: while it
 * is off, the day chips, time fields and lunch checkbox are disabled and the timezone menu cannot
 * open. Save checks the typed times, converts them to minutes and launches vm.save in the given
 * scope, reporting each outcome with a toast.
 */
package ru.calneria.app.ui.business.work_calendar

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a composable lambda instead of emitting UI directly; the caller invokes it with
 * PaddingValues, and all edits stay in the passed holders until Save sends them.
 */
@Composable
internal fun WorkCalendarScreenContent(
    isLoading: State<Boolean>,
    enabled: MutableState<Boolean>,
    tzMenuOpen: MutableState<Boolean>,
    timezone: MutableState<String>,
    workdaysMask: MutableState<Int>,
    startStr: MutableState<String>,
    endStr: MutableState<String>,
    lunchOn: MutableState<Boolean>,
    lunchStartStr: MutableState<String>,
    lunchEndStr: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context,
    vm: WorkCalendarViewModel,
    onOpenHolidays: () -> Unit,
    holidays: State<List<WorkHolidayItem>>,
): @Composable (PaddingValues) -> Unit = { pv ->
    if (isLoading.value) {
        // While loading, only the spinner is composed, and the whole form, including its Save
        // button, leaves the composition.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
    } else {
        // Because this is remembered inside the else branch, a return to the loading state
        // discards it, and the scroll position starts at the top again afterwards.
        val scrollState = rememberScrollState()
        // padding(pv) comes before verticalScroll, so the outer insets stay fixed. The 16.dp
        // padding comes after it, so that margin lies inside the scrolled content and moves with
        // it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the labels all remaining width, which keeps the switch at the
                // row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Использовать рабочий календарь", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Если выключено — таймеры заявок считаются астрономически",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Toggling only changes local state; the value reaches the view model only as the
                // enabled argument of a later Save.
                Switch(
                    checked = enabled.value,
                    onCheckedChange = { enabled.value = it },
                )
            }

            HorizontalDivider()

            ExposedDropdownMenuBox(
                expanded = tzMenuOpen.value,
                // The timezone menu can only be opened while the calendar is enabled
                onExpandedChange = { tzMenuOpen.value = it && enabled.value },
            ) {
                TimezoneField(timezone, enabled, tzMenuOpen)
            }

            Text("Рабочие дни", fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Day numbers are one-based: the first label maps to day 1 and the third to day 3.
                DAY_LABELS.forEachIndexed { idx, label ->
                    val day = idx + 1
                    val selected = maskHasDay(workdaysMask.value, day)
                    // onClick writes the negation of selected as read in this composition, so a
                    // tap flips just this day. Because it starts from the current
                    // workdaysMask.value, the other days' flags are kept.
                    FilterChip(
                        selected = selected,
                        onClick = { workdaysMask.value = maskSetDay(workdaysMask.value, day, !selected) },
                        label = { Text(label) },
                        enabled = enabled.value,
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Times stay raw strings while typing, and partial or invalid text is accepted.
                // They are parsed only when Save is pressed, and the Number keyboard type is only
                // a hint to the input method.
                OutlinedTextField(
                    value = startStr.value,
                    onValueChange = { startStr.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = enabled.value,
                    label = { Text("Начало (ЧЧ:ММ)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = endStr.value,
                    onValueChange = { endStr.value = it },
                    modifier = Modifier.weight(1f),
                    enabled = enabled.value,
                    label = { Text("Конец (ЧЧ:ММ)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = lunchOn.value,
                    onCheckedChange = { lunchOn.value = it },
                    enabled = enabled.value,
                )
                Text("Обед", fontWeight = FontWeight.SemiBold)
            }

            // The lunch strings keep their values while hidden, but Save ignores them and sends
            // null bounds whenever lunchOn is false.
            if (lunchOn.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedTextField(
                        value = lunchStartStr.value,
                        onValueChange = { lunchStartStr.value = it },
                        modifier = Modifier.weight(1f),
                        enabled = enabled.value,
                        label = { Text("Обед с (ЧЧ:ММ)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = lunchEndStr.value,
                        onValueChange = { lunchEndStr.value = it },
                        modifier = Modifier.weight(1f),
                        enabled = enabled.value,
                        label = { Text("Обед до (ЧЧ:ММ)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }

            // The checks run in a fixed order: parse both work times, require end after start,
            // then, if lunch is on, parse it, require its end after its start and require it to
            // fit inside the working hours. The first failure shows one toast and returns from the
            // click handler, so nothing is saved.
            Button(
                onClick = {
                    val s = hhmmToMinutes(startStr.value)
                    val e = hhmmToMinutes(endStr.value)
                    if (s == null || e == null) {
                        showToast(ctx, "Введите время в формате HH:MM")
                        return@Button
                    }
                    if (e <= s) {
                        // The comparison is e <= s, so equal start and end times are rejected as
                        // well.
                        showToast(ctx, "Время начала должно быть раньше конца")
                        return@Button
                    }

                    val ls: Int?
                    val le: Int?
                    if (lunchOn.value) {
                        val lsv = hhmmToMinutes(lunchStartStr.value)
                        val lev = hhmmToMinutes(lunchEndStr.value)
                        if (lsv == null || lev == null) {
                            showToast(ctx, "Введите время обеда HH:MM")
                            return@Button
                        }
                        if (lev <= lsv) {
                            showToast(ctx, "Конец обеда должен быть позже начала")
                            return@Button
                        }
                        // Both bounds are inclusive. With parsed values s=540 and e=1080, lunch
                        // 540..600 or 1020..1080 passes, while 510..570 fails because 510 < 540.
                        if (lsv < s || lev > e) {
                            showToast(ctx, "Обед должен быть внутри рабочих часов")
                            return@Button
                        }
                        // ls and le are vals assigned exactly once in each branch, and Kotlin's
                        // definite-assignment rule guarantees both are set before the launch below
                        // reads them.
                        ls = lsv
                        le = lev
                    } else {
                        ls = null
                        le = null
                    }

                    scope.launch {
                        // The four minute values are the already-checked locals. enabled, timezone
                        // and workdaysMask are read from state only when the coroutine runs, and
                        // this handler does not validate them. Success and failure both end in a
                        // toast, and the failure text comes from the view model.
                        vm.save(
                            startMin = s,
                            endMin = e,
                            lunchStartMin = ls,
                            lunchEndMin = le,
                            enabled = enabled.value,
                            timezone = timezone.value,
                            workdaysMask = workdaysMask.value,
                            onSuccess = { showToast(ctx, "Календарь сохранён") },
                            onError = { msg -> showToast(ctx, msg) },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
            ) {
                Text("Сохранить")
            }

            HorizontalDivider()

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The record count comes from the holidays state, so the line recomposes
                    // whenever that list changes.
                    Text("Праздники и выходные", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Записей: ${holidays.value.size}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Holidays are not part of the Save call above; this button only invokes the
                // caller's onOpenHolidays callback.
                TextButton(onClick = onOpenHolidays) { Text("Настроить праздники") }
            }

            // Adds to the 12.dp column spacing so the last row keeps extra room at the end of the
            // scroll.
            Spacer(Modifier.height(8.dp))
        }
    }
}
