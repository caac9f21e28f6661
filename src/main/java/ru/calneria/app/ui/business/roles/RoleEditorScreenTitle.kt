/*
 * Shows the editor heading: "Create role" when roleId is null, otherwise "Edit role".
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RoleEditorScreenTitle(roleId: String?) {
    Text(if (roleId == null) "Создание роли" else "Редактирование роли")
}
