package ru.calneria.app.ui.blogs.create

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Expand/collapse icon of the settings panel. */
internal fun SettingsPanelExpandIcon(expanded: Boolean): @Composable () -> Unit = {
    Icon(
        imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
        contentDescription = if (expanded) "Свернуть" else "Развернуть",
    )
}
