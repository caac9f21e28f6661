/*
 * Shows the standard dropdown arrow for the timezone field, turned to match tzMenuOpen. Reading
 * that state recomposes the arrow whenever the menu opens or closes.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TimezoneTrailingIcon(
    tzMenuOpen: MutableState<Boolean>
) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = tzMenuOpen.value)
}
