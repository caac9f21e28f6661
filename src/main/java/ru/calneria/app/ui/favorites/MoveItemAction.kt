/*
 * Moves one favorite into folderId within activeKind through FavoritesRepository.moveItem and
 * shows a short toast on success or failure. Being suspend, it must run in a coroutine on a thread
 * that can show toasts.
 */
package ru.calneria.app.ui.favorites

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.repository.FavoriteItem
import ru.calneria.app.data.repository.FavoritesRepository

/** Moves an item into another folder and reports the outcome with a toast. */
internal class MoveItemAction(
    private val target: FavoriteItem,
    private val folderId: String?,
    private val activeKind: String,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        // A failure whose exception has no message shows "Ошибка: ?".
        FavoritesRepository.moveItem(target.id, folderId, activeKind).fold(
            onSuccess = { Toast.makeText(ctx, "Перемещено", Toast.LENGTH_SHORT).show() },
            onFailure = { Toast.makeText(ctx, "Ошибка: ${it.message ?: "?"}", Toast.LENGTH_SHORT).show() },
        )
    }
}
