/*
 * Renders an icon button with the filled back arrow that calls the supplied onBack callback when
 * clicked.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class AnalyticsBackButton(private val onBack: Function0<Unit>) {
    @Composable
    operator fun invoke() {
        // contentDescription is null, so accessibility services get no label for this icon.
        IconButton(onClick = onBack, content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) })
    }
}
