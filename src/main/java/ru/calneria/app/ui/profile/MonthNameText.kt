/*
 * Shows one month name as plain text inside a dropdown entry.
 */
package ru.calneria.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class MonthNameText(
    private val name: String
) {
    @Composable
    fun Content() {
        Text(text = name)
    }
}
