/*
 * Wraps a fixed label string as a composable that draws it as plain Text.
 */
package ru.calneria.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DropdownRowLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = label)
    }
}
