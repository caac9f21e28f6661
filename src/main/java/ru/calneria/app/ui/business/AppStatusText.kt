/*
 * Draws an application's status as small label text with padding, taking both the label and the
 * colour from the application's status through appStatusLabel and appStatusColor.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AppStatusText(private val app: ApplicationItem) {
    @Composable
    operator fun invoke() {
        Text(text = appStatusLabel(status = app.status),
            style = MaterialTheme.typography.labelSmall,
            color = appStatusColor(status = app.status),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
