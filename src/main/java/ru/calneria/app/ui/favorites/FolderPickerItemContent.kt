/*
 * Builds rows for a folder-picker list. One fixed row sends null through onPick, and each folder
 * row sends that folder's id. No row is ever shown as active.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.repository.FavoriteFolder

/** Picker row that moves the item out of any subfolder (folder id null). */
internal class FolderPickerItemContent(
    private val onPick: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FolderRow(
            name = "В общее (без подпапки)",
            depth = 0,
            isActive = false,
            onClick = { onPick(null) },
        )
    }
}

internal class FolderPickerFolderItemContent(private val items: List<Any?>, private val onPick: (String) -> Unit) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// The cast throws if the entry at index is null or is not a FavoriteFolder, so items must
		// hold only folders at every index passed in.
		val folder = items[index] as FavoriteFolder
		FolderRow(
			name = folder.name,
			depth = folder.depth,
			isActive = false,
			onClick = { onPick(folder.id) },
		)
	}
}
