/*
 * Draws a group header in a lazy list. It passes the label that `groupLabelRu` returns for
 * `group`, together with the number of entries in `items`.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.CatalogEntry

private class GroupHeaderItem(
    private val group: String,
    private val items: List<CatalogEntry>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GroupHeader(groupLabelRu(group), items.size)
    }
}
