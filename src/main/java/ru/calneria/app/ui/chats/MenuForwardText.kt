/*
 * Menu entry label for forwarding, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuForwardText: @Composable () -> Unit = {
    Text("Переслать")
}
