package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.calneria.app.data.repository.FavoriteFolder

private class FolderPickerItemContent(private val items: List<Any?>, private val onPick: (String) -> Unit) {
	@Composable
	fun LazyItemScope.Content(index: Int) {
		// The cast throws for any item that is not a FavoriteFolder. Picker rows are never shown
		// as active.
		val folder = items[index] as FavoriteFolder
		FolderRow(
			name = folder.name,
			depth = folder.depth,
			isActive = false,
			onClick = { onPick(folder.id) },
		)
	}
}
