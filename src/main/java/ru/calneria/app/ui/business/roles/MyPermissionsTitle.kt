/*
 * Supplies the own-permissions title "Мои права" as Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MyPermissionsTitle: @Composable () -> Unit = {
    Text(
      text = "Мои права",
    )
}
