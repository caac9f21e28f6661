/*
 * Draws the filled DeleteForever Material icon for a destructive action.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object DeleteForeverIcon {
    @Composable
    operator fun invoke() {
        // "Удалить навсегда" (Delete forever) is the description read by accessibility services,
        // and the tint follows the current theme's error color.
        Icon(Icons.Default.DeleteForever, "Удалить навсегда", tint = MaterialTheme.colorScheme.error)
    }
}
