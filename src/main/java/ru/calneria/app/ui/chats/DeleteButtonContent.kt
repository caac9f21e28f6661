/*
 * Text-only row content for a delete button, coloured with the theme's error colour read at
 * composition, so it follows theme changes.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        "Удалить",
        color = MaterialTheme.colorScheme.error
    )
}
