/*
 * Supplies the role deletion dialog title "Удалить роль?" (delete role?) as Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteRoleDialogTitle: @Composable () -> Unit = {
    Text(
      text = "Удалить роль?",
    )
}
