/*
 * Draws the filled Add icon for creating a role, and gives screen readers the description "Создать
 * роль" (create role).
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val CreateRoleIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = "Создать роль",
    )
}
