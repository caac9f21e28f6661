/*
 * RowScope button label for deleting a message for every participant.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val DeleteForEveryoneText: @Composable RowScope.() -> Unit = {
    Text("У всех")
}
