/*
 * Deletes a folder by id through the repository and shows a short toast only when the returned
 * result is a failure.
 */
package ru.calneria.app.ui.folders

import android.content.Context
import android.widget.Toast
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository

// Удаление папки; при ошибке показывается toast.
internal suspend fun deleteFolderWithToast(
    target: FavoriteFolder,
    ctx: Context,
) {
    FavoritesRepository.deleteFolder(target.id).onFailure {
        Toast.makeText(ctx, "Не удалось удалить", Toast.LENGTH_SHORT).show()
    }
}
