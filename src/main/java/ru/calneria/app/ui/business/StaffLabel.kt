/*
 * Draws a fixed label string as Text when invoked.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StaffLabel(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(label)
    }
}
