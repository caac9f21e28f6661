/*
 * Provides RowScope button content that shows the same cancel text as CancelButtonLabel.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
}
