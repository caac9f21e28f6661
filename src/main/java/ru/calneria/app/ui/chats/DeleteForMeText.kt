/*
 * RowScope button label for deleting a message only for the current user.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val DeleteForMeText: @Composable RowScope.() -> Unit = {
    Text("Только у себя")
}
