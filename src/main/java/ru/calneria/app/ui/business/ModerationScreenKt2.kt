/*
 * Provides a row-scoped composable showing the cancel label, usable as button content.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ModerationScreenKt2: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}
