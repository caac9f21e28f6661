/*
 * Renders a back-arrow icon button whose clicks go straight to onBack. The auto-mirrored arrow
 * flips direction under right-to-left layouts.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun AdminLogBackButtonContent(
    onBack: () -> Unit
) {
    IconButton(
        onClick = onBack,
    ) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
