package ru.calneria.app.ui.folders

import android.content.Context
import android.widget.Toast
import ru.calneria.app.data.repository.FavoritesRepository

// Создание подпапки с toast'ом при ошибке лимита вложенности
// и при любой другой ошибке.
internal suspend fun createFolderWithToast(
    name: String,
    cat: String,
    parentId: String?,
    ctx: Context,
) {
    // Only a failure shows a toast; success stays silent, and the result is never returned to the
    // caller.
    FavoritesRepository.createFolder(name, cat, parentId).onFailure { e ->
        // Ошибка с "depth_limit" в сообщении — превышен лимит вложенности.
        val isLimit = (e.message ?: "").contains("depth_limit")
        // A null exception message counts as a generic failure, not the depth limit.
        Toast.makeText(
            ctx,
            if (isLimit) "Лимит вложенности 3 уровня (расширяется в платной подписке)"
            else "Не удалось создать подпапку",
            Toast.LENGTH_LONG,
        ).show()
    }
}
