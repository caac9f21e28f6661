/*
 * Shows a day number as plain text, for example 7 becomes "7".
 */
package ru.calneria.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DayNumberText(
    private val d: Int
) {
    @Composable
    fun Content() {
        Text(text = d.toString())
    }
}
