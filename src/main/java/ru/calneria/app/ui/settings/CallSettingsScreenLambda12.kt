/*
 * Draws a back arrow from the auto-mirrored icon set, so it flips in right-to-left layouts. The
 * second argument is its accessibility description.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val callSettingsBackIcon =
    @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
    }
