/*
 * Holds a composable that draws the person-remove icon with a fixed Russian content description.
 */
package ru.calneria.app.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val DismissIcon: @Composable () -> Unit = @Composable {
    // The tint uses MaterialTheme's error color, so it changes with whatever theme encloses the
    // call.
    Icon(Icons.Default.PersonRemove, "Уволить", tint = MaterialTheme.colorScheme.error)
}
