/*
 * Back arrow icon button that calls onBack when tapped.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun timerTemplateBackButton(onBack: () -> Unit) {
    IconButton(onBack) {
        // A null contentDescription gives accessibility services no label to read for this icon.
        Icon(Icons.Default.ArrowBack, contentDescription = null)
    }
}
