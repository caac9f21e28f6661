/*
 * Shows a settings icon button only when canManage is true; tapping it sets settingsOpen to true,
 * and this code never sets it back to false.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun RowScope.SettingsButtonContent(
    canManage: Boolean,
    settingsOpen: MutableState<Boolean>,
) {
    // With canManage false nothing is emitted, so the row holds no empty slot.
    if (canManage) {
        IconButton(onClick = { settingsOpen.value = true }) { Icon(Icons.Default.Settings, contentDescription = null) }
    }
}
