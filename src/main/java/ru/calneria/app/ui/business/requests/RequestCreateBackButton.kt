package ru.calneria.app.ui.business.requests

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Each click calls onBack; the button itself draws no content.
 */
@Composable
internal fun RequestCreateBackButton(onBack: () -> Unit) {
    IconButton(
        onClick = { onBack() },
        content = {},
    )
}
