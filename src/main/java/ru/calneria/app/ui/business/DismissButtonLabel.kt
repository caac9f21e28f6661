/*
 * Provides RowScope button content that shows the dismiss text in the theme's error color.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DismissButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    // The color is read from MaterialTheme during composition, so it follows the enclosing theme.
    Text("Уволить", color = MaterialTheme.colorScheme.error)
}
