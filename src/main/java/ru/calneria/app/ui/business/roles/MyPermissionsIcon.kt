/*
 * Draws the filled Person icon for the own-permissions entry, which screen readers announce as
 * "Мои права" (my permissions).
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MyPermissionsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Person,
      contentDescription = "Мои права",
    )
}
