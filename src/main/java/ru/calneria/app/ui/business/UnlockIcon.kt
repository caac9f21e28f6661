/*
 * Holds a composable that draws the open-lock icon with a fixed Russian content description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val UnlockIcon: @Composable () -> Unit = @Composable {
    // The tint is the theme's primary color, read from MaterialTheme at composition time, so it
    // follows the enclosing theme.
    Icon(Icons.Default.LockOpen, contentDescription = "Разблокировать", tint = MaterialTheme.colorScheme.primary)
}
