/*
 * Menu entry label for copying everything, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuCopyAllText: @Composable () -> Unit = {
    Text("Копировать всё")
}
