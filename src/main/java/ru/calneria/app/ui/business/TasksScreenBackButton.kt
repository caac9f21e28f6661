/*
 * Draws an icon button with the back arrow that calls onBack when tapped, and the icon has no
 * content description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun TasksScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
}
