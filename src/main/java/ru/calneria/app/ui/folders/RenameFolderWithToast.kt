/*
 * Sends the new name for a folder id to the repository and shows a short toast only when the
 * returned result is a failure.
 */
package ru.calneria.app.ui.folders

import android.content.Context
import android.widget.Toast
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository

// Переименование папки; при ошибке показывается toast.
internal suspend fun renameFolderWithToast(
    folder: FavoriteFolder,
    newName: String,
    ctx: Context,
) {
    FavoritesRepository.updateFolder(folder.id, newName).onFailure {
        Toast.makeText(ctx, "Не удалось переименовать", Toast.LENGTH_SHORT).show()
    }
}
