/*
 * Returns a slot composable that shows the mark's titleRu field as plain text.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.ContentMarkCatalogModel

internal fun SettingsPanelMarkText(mark: ContentMarkCatalogModel): @Composable () -> Unit = {
  Text(text = mark.titleRu)
}
