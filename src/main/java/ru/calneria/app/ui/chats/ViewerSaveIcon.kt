/*
 * Download icon for the viewer's save action, tinted fixed white rather than taking the theme's
 * content color.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val ViewerSaveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, contentDescription = "Сохранить", tint = Color.White)
}
