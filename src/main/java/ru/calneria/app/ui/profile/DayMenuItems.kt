/*
 * Builds one dropdown entry per day number; picking one stores it in the shared day state and
 * closes the menu through dayOpen.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DayMenuItems(
    private val maxDay: Int,
    private val day: MutableState<Int>,
    private val dayOpen: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        (1..maxDay).forEach { d ->
            DropdownMenuItem(
                text = { DayNumberText(d).Content() },
                onClick = {
                    day.value = d
                    dayOpen.value = false
                }
            )
        }
    }
}
