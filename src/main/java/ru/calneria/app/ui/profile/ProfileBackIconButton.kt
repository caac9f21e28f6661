/*
 * Shows an icon button with the filled back arrow that calls onBack when tapped.
 */
package ru.calneria.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ProfileBackIconButton(
    private val onBack: () -> Unit
) {
    @Composable
    fun Content() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
        )
    }
}
