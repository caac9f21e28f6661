/*
 * A composable back button, held as a function object, that calls onBack when tapped.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class MutesBackIconContent(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The content description is the label that screen readers speak for the icon.
            Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
        }
    }
}
