/*
 * Close-glyph icon for removing someone from the chat, tinted with the theme's error colour. It
 * looks the same as the delete-role icon and differs only in its content description.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val RemoveFromChatIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        "Удалить из чата",
        tint = MaterialTheme.colorScheme.error
    )
}
