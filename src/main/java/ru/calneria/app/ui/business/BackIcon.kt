/*
 * Holds a reusable composable that draws the auto-mirrored back arrow with a fixed Russian content
 * description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BackIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
}
