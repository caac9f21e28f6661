/*
 * Supplies a RowScope composable lambda that renders fixed Russian cancel text, shaped for button
 * content slots.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("Отмена")
}
