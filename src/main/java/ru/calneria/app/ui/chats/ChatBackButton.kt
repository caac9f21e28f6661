/*
 * Renders a back-arrow icon button that calls onBack when clicked, with a fixed content
 * description for accessibility.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The arrow-back in the chat top bar.
 */
@Composable
internal fun ChatBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}
