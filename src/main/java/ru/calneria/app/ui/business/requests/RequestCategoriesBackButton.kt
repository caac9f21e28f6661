/*
 * Renders an icon button with the auto-mirrored back arrow, which flips in right-to-left layouts,
 * and the accessibility label "Назад"; the caller owns navigation through onBack.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Each click calls onBack.
 */
@Composable
internal fun RequestCategoriesBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = { onBack() },
        content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") },
    )
}
