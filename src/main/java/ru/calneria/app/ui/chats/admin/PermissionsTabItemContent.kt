/*
 * Renders the permission row at a lazy-list index, checked when its action key is in the selected
 * set; toggles report that key.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.CatalogEntry

class PermissionsTabItemContent(
    private val items: List<CatalogEntry>,
    private val selected: Set<String>,
    private val onToggle: (String, Boolean) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the list lookup throws.
        val p = items[index]
        PermissionRow(
            entry = p,
            checked = p.actionKey in selected,
            onToggle = { v -> onToggle(p.actionKey, v) },
        )
    }
}
