/*
 * Wraps a back callback in a composable that can be invoked: calling it inside a composition draws
 * an icon button with the filled back arrow, tinted with the theme's onSurface colour, and a click
 * runs the callback unchanged.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(
                Icons.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
