/*
 * Draws an icon button with a back arrow that calls the onBack lambda on every click, leaving
 * navigation to the caller.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// ─────────────────────────────────────────────
//  Экран проверки обновлений
// ─────────────────────────────────────────────

// Кнопка «Назад» в верхней панели экрана
internal class BackIconButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored icon flips in right-to-left layouts; contentDescription is read by
            // accessibility services.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
