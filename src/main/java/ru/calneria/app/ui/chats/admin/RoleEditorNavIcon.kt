/*
 * Shows a back-arrow icon button that calls onBack when clicked; the content description lets
 * screen readers announce it.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class RoleEditorNavIcon(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }
    }
}
