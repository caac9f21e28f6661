/*
 * Wraps a back-arrow icon button as a callable composable that runs the supplied back callback.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RequestsListBackButton(private val onBack: () -> Unit) {
    /** @noinspection unused */
    @Composable
    operator fun invoke() {
        // Each click invokes onBack directly, with no other state involved.
        IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "")
            }
    }
}
