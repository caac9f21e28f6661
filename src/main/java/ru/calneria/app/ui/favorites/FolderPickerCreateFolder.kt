package ru.calneria.app.ui.favorites

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.repository.FavoritesRepository

/**
 * Создать новую папку и сразу подставить её id: после успешного
 * создания вызывается [onPick] с id новой папки.
 *
 * При неудаче показывает Toast.
 */
internal suspend fun createFolderAndPick(
	name: String,
	category: String,
	onPick: (String) -> Unit,
	context: Context,
) {
	// On success with a null id, onPick is not called and no Toast is shown. A failure without a
	// message shows "?" instead.
	FavoritesRepository.createFolder(name, category, null).fold(
		onSuccess = { folderId ->
			if (folderId != null) onPick(folderId)
		},
		onFailure = { e ->
			Toast.makeText(context, "Не удалось создать: ${e.message ?: "?"}", Toast.LENGTH_SHORT).show()
		},
	)
}
