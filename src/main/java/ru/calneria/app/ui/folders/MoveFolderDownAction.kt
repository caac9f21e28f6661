/*
 * Moves a folder one place later among its siblings. MoveFolderDownAction works on favorites
 * folders: it picks siblings with the same category and parent, sorts them by position, moves the
 * folder after its next sibling and passes the whole sibling id list to FavoritesRepository.
 * FolderActionFour does the same for chat-list folders, using the list's own order and the
 * transport API, then reloads FoldersRepository.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository
import ru.calneria.app.data.repository.Folder
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.transport.TransportManager

internal class MoveFolderDownAction(
    private val scope: CoroutineScope,
    private val folders: State<List<FavoriteFolder>>,
) : (FavoriteFolder) -> Unit {
    override fun invoke(folder: FavoriteFolder) {
        // The folders snapshot is read when the coroutine runs, not when the action is built.
        scope.launch {
            // Siblings of the folder, in their current order
            val list =
                folders.value
                    .filter { it.category == folder.category && it.parentId == folder.parentId }
                    .sortedBy { it.position }
            val i = list.indexOfFirst { it.id == folder.id }
            // The last sibling, or a folder missing from the snapshot, stays where it is. For
            // example, siblings [x, y, z] with y at i = 1 give [x, z, y].
            if (i >= 0 && i < list.lastIndex) {
                val ids = list.map { it.id }.toMutableList()
                ids.removeAt(i)
                ids.add(i + 1, folder.id)
                FavoritesRepository.reorderFolders(ids)
            }
        }
    }
}

// Сдвиг папки списка чатов (не подпапки избранного).
class FolderActionFour(
    private val scope: CoroutineScope,
    private val folder: Folder,
    private val folders: State<List<Folder>>
) : Function0<Unit> {

    override fun invoke() {
        scope.launch {
            val ids = folders.value.map { it.id }.toMutableList()
            val idx = ids.indexOf(folder.id)
            // A missing folder gives -1, and the last folder has nowhere to go, so both cases
            // exit.
            if (idx < 0 || idx >= ids.lastIndex) return@launch
            // Example: ids [a, b, c] with folder = a gives [b, a, c].
            ids.removeAt(idx); ids.add(idx + 1, folder.id)
            // runCatching swallows a failed call, so the reload still runs.
            runCatching { TransportManager.api.reorderFolders(ids) }
            FoldersRepository.reload()
        }
    }
}
