/*
 * Draws the filled Restore Material icon with the description "Восстановить" (Restore), keeping
 * the default content tint.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object RestoreIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Restore, "Восстановить")
    }
}
