/*
 * Shows an icon button that calls onBack when tapped.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Кнопка «назад» галереи медиа.
 */
@Composable
fun MediaGalleryBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {}
}
