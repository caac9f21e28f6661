/*
 * Draws the block-user label in the theme's error color, marking the action as destructive.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val BlockUserText: @Composable () -> Unit = {
    Text("🚫 Заблокировать", color = MaterialTheme.colorScheme.error)
}
