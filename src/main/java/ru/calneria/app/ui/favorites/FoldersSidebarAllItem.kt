package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Строка «Все» боковой панели папок. Активна, когда папка не выбрана.
 * Нажатие передаёт null в [onSelect] — фильтр папки сбрасывается.
 */
internal class FoldersSidebarAllItem(private val activeFolderId: String?, private val onSelect: (String?) -> Unit) {
	@Composable
	fun LazyItemScope.Content() {
		val isActive = activeFolderId == null
		// Depth is fixed at 0, while folder rows take their depth from the folder.
		FolderRow(
			name = "Все",
			depth = 0,
			isActive = isActive,
			onClick = { onSelect(null) },
		)
	}
}
