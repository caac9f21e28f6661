/*
 * Draws a short label in the small label text style and the onSecondaryContainer color, with 10 dp
 * horizontal and 3 dp vertical padding.
 */
package ru.calneria.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ProfileLabel(label: String) {
    Text(label, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall)
}
