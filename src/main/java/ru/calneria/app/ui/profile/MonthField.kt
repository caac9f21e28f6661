/*
 * Renders the month picker: a read-only field showing the chosen month's name, with a dropdown
 * anchored below it whose visibility is driven by monthOpen.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class MonthField(
    private val months: List<String>,
    private val month: MutableState<Int>,
    private val monthOpen: MutableState<Boolean>
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        OutlinedTextField(
            value = months[month.value - 1],
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            readOnly = true,
            trailingIcon = { MonthOpenTrailingIcon(monthOpen).Content() }
        )
        // Dismissing, such as tapping outside, only closes the menu and leaves month unchanged.
        ExposedDropdownMenu(
            expanded = monthOpen.value,
            onDismissRequest = { monthOpen.value = false },
            content = {
                MonthMenuItems(months, month, monthOpen).apply { Content() }
            }
        )
    }
}
