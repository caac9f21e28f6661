/*
 * Draws a check-mark character in the theme's primary color. The color is read from MaterialTheme
 * each time this composes, so it follows theme changes.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val selectedCheckmark =
    @Composable {
        Text("✓", color = MaterialTheme.colorScheme.primary)
    }
