/*
 * Lists every month name as a dropdown entry; selecting one writes its position into month and
 * closes the menu via monthOpen.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MonthMenuItems(
    private val months: List<String>,
    private val month: MutableState<Int>,
    private val monthOpen: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        months.forEachIndexed { idx, name ->
            DropdownMenuItem(
                text = { MonthNameText(name).Content() },
                onClick = {
                    month.value = idx + 1
                    monthOpen.value = false
                }
            )
        }
    }
}
