/*
 * Renders an icon-only back button for the key recovery screen that calls onBack when tapped.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Кнопка «назад» на экране восстановления ключей. */
@Composable
internal fun KeyRecoveryBackButton(onBack: () -> Unit) {
    // The text is the icon's accessibility label, and the auto-mirrored arrow flips in
    // right-to-left layouts.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
}
