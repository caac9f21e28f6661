/*
 * Close-glyph icon for removing a role, tinted with the theme's error colour. It looks the same as
 * the remove-from-chat icon and differs only in its content description.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val DeleteRoleIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        "Удалить роль",
        tint = MaterialTheme.colorScheme.error
    )
}
