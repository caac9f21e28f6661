/*
 * Renders the mark's titleRu field as Material 3 Text when the instance is invoked.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.ContentMarkCatalogModel

internal class SettingsPanelMarkTitle(private val mark: ContentMarkCatalogModel) {
  @Composable
  operator fun invoke() {
    androidx.compose.material3.Text(mark.titleRu)
  }
}
