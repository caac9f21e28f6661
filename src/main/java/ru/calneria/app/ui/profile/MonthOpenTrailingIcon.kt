/*
 * Draws the standard dropdown trailing arrow for the month field, mirroring monthOpen so it flips
 * between open and closed looks.
 */
package ru.calneria.app.ui.profile

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MonthOpenTrailingIcon(
    private val monthOpen: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = monthOpen.value)
    }
}
