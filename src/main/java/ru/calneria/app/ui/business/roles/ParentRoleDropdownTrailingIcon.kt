/*
 * Draws the standard exposed-dropdown arrow for the parent-role field, flipping with the shared
 * expanded flag.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ParentRoleDropdownTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}
