/*
 * Picks the confirm button label: "Create" when there is no role id yet, otherwise "Save".
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.RoleEditorScreenConfirmText(roleId: String?) {
    Text(if (roleId == null) "Создать" else "Сохранить")
}
