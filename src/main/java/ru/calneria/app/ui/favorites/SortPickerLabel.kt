/*
 * Stores a fixed label string and draws it as a Material 3 Text.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SortPickerLabel(private val label: String) {
    @Composable
    fun Content() {
        Text(label)
    }
}
