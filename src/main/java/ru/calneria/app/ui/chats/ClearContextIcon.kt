/*
 * Close icon used for a clear action; its content description is the label screen readers
 * announce.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val ClearContextIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Очистить")
}
