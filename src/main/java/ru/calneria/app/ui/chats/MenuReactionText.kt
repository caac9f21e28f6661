/*
 * Menu entry label for adding a reaction, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuReactionText: @Composable () -> Unit = {
    Text("Реакция")
}
