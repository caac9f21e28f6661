/*
 * Renders a dimmed settings row for a light theme option. It has a leading icon, a title with a
 * subtitle, and a trailing label. Tapping anywhere on the row only sets the caller-owned
 * showLightStub state to true. Reacting to that flag is left to whoever holds the state.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.LightThemeRowContent(showLightStub: MutableState<Boolean>) {
    // clickable comes before padding, so the padded margin also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showLightStub.value = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null content description marks the icon as decorative. The 0.5 alpha matches the
        // dimmed texts so the whole row looks inactive.
        Icon(Icons.Default.LightMode, null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.5f))
        Spacer(Modifier.width(16.dp))
        // weight(1f) takes all remaining width, which pushes the trailing label to the row's end
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Светлая тема",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface.copy(0.5f)
            )
            Text(
                "В стадии разработки",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.5f)
            )
        }
        // This label keeps full-opacity primary color, unlike the dimmed rest of the row, so it
        // stands out as the tappable hint.
        Text(
            "Подробнее",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
