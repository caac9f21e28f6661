/*
 * Puts the auto-mirrored Material back and send vectors in one shared object, and wraps the
 * Material3 Icon so screens pass only a vector and an optional description.
 */
package ru.calneria.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** Иконки приложения, общие для экранов. */
object AppIcons {
    /**
     * Custom getters read the Icons property on each access instead of holding a stored field.
     */
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Send: ImageVector get() = Icons.AutoMirrored.Filled.Send
}

@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?) {
    Icon(icon, contentDescription = contentDescription)
}
