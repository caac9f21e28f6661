/*
 * Menu entry label for the edit action, with no RowScope receiver.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val MenuEditText: @Composable () -> Unit = {
    Text("Редактировать")
}
