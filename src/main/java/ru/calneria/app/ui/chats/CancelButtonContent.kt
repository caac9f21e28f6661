/*
 * Row content for a cancel button: one plain text label, with no icon or extra styling.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
