/*
 * Draws the sidebar row for the folder at a given index, highlighted when its id equals
 * activeFolderId; a click passes that id to onSelect.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.calneria.app.data.repository.FavoriteFolder

internal class FoldersSidebarItemContent(private val items: List<Any?>, private val activeFolderId: String?, private val onSelect: (String?) -> Unit) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// Throws ClassCastException if the item at this index is not a FavoriteFolder.
		val folder = items[index] as FavoriteFolder
		val isActive = activeFolderId == folder.id
		FolderRow(
			name = folder.name,
			depth = folder.depth,
			isActive = isActive,
			onClick = FoldersSidebarSelectAction(onSelect, folder),
		)
	}
}
