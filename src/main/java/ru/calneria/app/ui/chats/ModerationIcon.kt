/*
 * Admin-panel icon for moderation, tinted with the theme's primary colour instead of the default
 * content colour, with its own content description for accessibility.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val ModerationIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.AdminPanelSettings,
        "Модерация",
        tint = MaterialTheme.colorScheme.primary
    )
}
