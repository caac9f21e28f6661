/*
 * Shows an expand or collapse arrow as a Material 3 icon, chosen by the expanded flag.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.runtime.Composable

private class SettingsPanelExpandIcon(private val expanded: Boolean) {
  @Composable
  operator fun invoke() {
    // The second argument is the content description, switched together with the arrow.
    androidx.compose.material3.Icon(
      if (expanded)
        androidx.compose.material.icons.Icons.Default.ExpandLess
      else
        androidx.compose.material.icons.Icons.Default.ExpandMore,
      if (expanded) "Свернуть" else "Развернуть",
    )
  }
}
