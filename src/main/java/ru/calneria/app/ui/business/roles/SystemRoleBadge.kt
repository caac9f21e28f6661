/*
 * Renders the small "системная" (system) badge in the theme's labelSmall style.
 */
package ru.calneria.app.ui.business.roles

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The padding adds 6dp on each side and 2dp above and below, so the badge grows by 12dp in width
 * and 4dp in height around the text.
 */
internal val SystemRoleBadge: @Composable () -> Unit = {
    Text(
      text = "системная",
      modifier = Modifier.padding(
        horizontal = 6.dp,
        vertical = 2.dp
        ),
      style = MaterialTheme.typography.labelSmall,
    )
}
