/*
 * Supplies the role assignment dialog title "Назначить роль" (assign role) as Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AssignRoleDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Назначить роль",
    )
}
