/*
 * Adapts a one-argument Boolean callback to `onToggle` by pairing the new checked state with this
 * entry's `actionKey`.
 */
package ru.calneria.app.ui.chats.admin

import ru.calneria.app.data.api.CatalogEntry

private class PermissionToggle(
    private val onToggle: (actionKey: String, checked: Boolean) -> Unit,
    private val entry: CatalogEntry,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        onToggle(entry.actionKey, it)
    }
}
