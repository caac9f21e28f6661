/*
 * Draws the auto-mirrored back arrow of the own-permissions screen, which flips under
 * right-to-left layouts, with the description "Назад" (back).
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MyPermissionsBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
}
