/*
 * Shows the day part of a month-day picker inside an exposed dropdown box: a read-only field
 * displays the current day, and a menu built by DayMenuItems from maxDay opens under it. The
 * field, its trailing icon and the menu share the caller's day and open-flag holders.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Read-only day field with a dropdown of selectable days. */
internal class MonthDayPickerDayMenu(
    private val day: MutableState<Int>,
    private val dayOpen: MutableState<Boolean>,
    private val maxDay: Int,
) {

    /**
     * Must run inside an ExposedDropdownMenuBox, since menuAnchor and ExposedDropdownMenu come
     * from the passed scope.
     */
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val dayText = day.value.toString()
        // menuAnchor places the menu under this field and is reachable only through the scope,
        // hence the with block.
        val dayFieldMod = with(scope) { Modifier.fillMaxWidth().menuAnchor() }
        val dayTrailing = dayOpen
        // The empty onValueChange plus readOnly mean typing never changes the day.
        OutlinedTextField(
            value = dayText,
            onValueChange = {},
            readOnly = true,
            trailingIcon = @Composable { DayOpenTrailingIcon(dayTrailing).Content() },
            modifier = dayFieldMod,
        )
        val dmOpen = dayOpen
        val dmTrailing = day
        // expanded follows the shared flag; the remembered dismiss lambda sets it false, closing
        // the menu.
        scope.ExposedDropdownMenu(
            expanded = dmOpen.value,
            onDismissRequest = remember { { dmOpen.value = false } },
            content = @Composable { with(DayMenuItems(maxDay = maxDay, day = dmTrailing, dayOpen = dmOpen)) { Content() } },
        )
    }
}
