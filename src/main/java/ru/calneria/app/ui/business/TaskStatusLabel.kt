/*
 * Shows a status string in the small label style of the current Material theme.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun TaskStatusLabel(status: String) {
    Text(
        status,
        style = MaterialTheme.typography.labelSmall
    )
}
