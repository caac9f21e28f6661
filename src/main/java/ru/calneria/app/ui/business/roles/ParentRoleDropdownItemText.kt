/*
 * Renders a role's name as the text of one parent-role dropdown entry.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ParentRoleDropdownItemText(it: RoleItem) {
    Text(it.name)
}
