/*
 * Shows the slow-mode value as a bare number without any unit.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun slowModeLabel(
    p: Int,
) {
    Text(
        text = p.toString(),
    )
}
