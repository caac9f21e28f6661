/*
 * Draws the filled Delete icon for a role. Its tint is read from the theme's error color at
 * composition, so the icon follows the active color scheme.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val OrgRoleDeleteIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = "Удалить",
      tint = MaterialTheme.colorScheme.error,
    )
}
