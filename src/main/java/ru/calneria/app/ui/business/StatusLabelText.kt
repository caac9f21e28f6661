/*
 * Shows the appStatusLabel text for a raw status string in the small label style, with no status
 * colour, unlike AppStatusText.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StatusLabelText(private val status: String) {
    @Composable
    operator fun invoke() {
        Text(text = appStatusLabel(status = status),
            style = MaterialTheme.typography.labelSmall)
    }
}
