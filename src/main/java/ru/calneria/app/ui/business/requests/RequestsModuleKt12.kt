/*
 * Draws the auto-mirrored back arrow described as "Назад". It flips direction under right-to-left
 * layout and is called through the invoke operator.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object RequestsModuleKt12 {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Назад"
        )
    }
}
