/*
 * Click handler that passes the bound folder's id to onSelect, so the sidebar selects that folder.
 */
package ru.calneria.app.ui.favorites

import ru.calneria.app.data.repository.FavoriteFolder

internal class FoldersSidebarSelectAction(private val onSelect: (String?) -> Unit, private val folder: FavoriteFolder) : () -> Unit {
	override fun invoke() = onSelect(folder.id)
}
