/*
 * Draws an 18 dp info icon, tinted with the theme's onSurfaceVariant color, that serves as a hint
 * marker.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val hintIcon =
    @Composable {
        // The non-null contentDescription makes screen readers announce this icon instead of
        // skipping it as decoration.
        Icon(
            Icons.Default.Info,
            contentDescription = "Подсказка",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
