/*
 * Row content for a create button: one plain text label, with no icon or extra styling.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CreateButtonContent: @Composable RowScope.() -> Unit = {
    Text("Создать")
}
