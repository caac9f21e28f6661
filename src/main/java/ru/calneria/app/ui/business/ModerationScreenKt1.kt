/*
 * Provides a row-scoped composable showing the confirm label, usable as button content.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val ModerationScreenKt1: @Composable (RowScope.() -> Unit) = {
    Text(text = "Подтвердить")
}
