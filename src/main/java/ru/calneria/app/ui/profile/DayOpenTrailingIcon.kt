/*
 * Draws the standard dropdown trailing arrow for the day menu, reading dayOpen so the arrow
 * follows the menu's open or closed state.
 */
package ru.calneria.app.ui.profile

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DayOpenTrailingIcon(
    private val dayOpen: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = dayOpen.value)
    }
}
