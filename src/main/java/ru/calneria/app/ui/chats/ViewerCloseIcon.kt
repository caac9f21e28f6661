/*
 * Viewer close icon with a fixed white tint instead of the theme's content color, plus an
 * accessible label.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val ViewerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
}
