/*
 * Draws the roles screen's auto-mirrored back arrow, which flips under right-to-left layouts, with
 * the description "Назад" (back).
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val RolesBackIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Назад",
    )
}
