/*
 * Supplies the roles screen title "Роли и права" (roles and permissions) as Text.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RolesTitle: @Composable () -> Unit = {
    Text(
      text = "Роли и права",
    )
}
