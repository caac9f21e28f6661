package ru.calneria.app.ui.favorites

import ru.calneria.app.data.repository.FavoriteFolder

/** Передаёт id выбранной папки в [onPick]. */
private class FolderPickerOnPickAction(private val onPick: (String) -> Unit, private val folder: FavoriteFolder) : () -> Unit {
	/**
	 * Passes only the folder's id, not the folder, to onPick.
	 */
	override fun invoke() = onPick(folder.id)
}
