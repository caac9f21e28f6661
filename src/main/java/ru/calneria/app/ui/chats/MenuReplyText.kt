/*
 * Menu entry label for replying, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuReplyText: @Composable () -> Unit = {
    Text("Ответить")
}
