/*
 * Shows a given label string as plain text, with default text styling.
 */
package ru.calneria.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileLabelText(
    private val label: String
) {
    @Composable
    fun Content() {
        Text(text = label)
    }
}
