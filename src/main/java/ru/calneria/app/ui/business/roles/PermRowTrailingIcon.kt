/*
 * Draws the exposed-dropdown arrow for a permission row's scope field, flipping with the shared
 * expanded flag.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun PermRowTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}
