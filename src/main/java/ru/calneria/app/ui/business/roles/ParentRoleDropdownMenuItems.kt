/*
 * Fills an open parent-role dropdown with a no-parent entry followed by one entry per role, each
 * reporting its choice and then closing the menu.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ColumnScope.ParentRoleDropdownMenuItems(
    onSelect: (String?) -> Unit,
    allRoles: List<RoleItem>,
    expanded: MutableState<Boolean>,
) {
    // Sends null so the caller can clear the parent; the label means "no parent".
    DropdownMenuItem(text = { Text("(без родителя)") }, onClick = { onSelect(null); expanded.value = false })
    // Each entry reports the role's id, not its displayed name.
    allRoles.forEach { it ->
        DropdownMenuItem(text = { ParentRoleDropdownItemText(it) }, onClick = { onSelect(it.id); expanded.value = false })
    }
}
