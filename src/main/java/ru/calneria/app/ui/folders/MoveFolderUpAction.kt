/*
 * Moves a folder one place earlier among its siblings. MoveFolderUpAction handles favorites
 * folders: it filters by the same category and parent, orders them by position, moves the folder
 * before its previous sibling and sends all sibling ids to FavoritesRepository. FolderActionThree
 * reorders chat-list folders by their list order through the transport API, then reloads
 * FoldersRepository.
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

internal class MoveFolderUpAction(
    private val scope: CoroutineScope,
    private val folders: State<List<FavoriteFolder>>,
) : (FavoriteFolder) -> Unit {
    override fun invoke(folder: FavoriteFolder) {
        scope.launch {
            // Siblings of the folder, in their current order
            val list =
                folders.value
                    .filter { it.category == folder.category && it.parentId == folder.parentId }
                    .sortedBy { it.position }
            val i = list.indexOfFirst { it.id == folder.id }
            // The check fails for both -1 (not found) and 0 (already first). For example, siblings
            // [x, y, z] with z at i = 2 give [x, z, y].
            if (i > 0) {
                val ids = list.map { it.id }.toMutableList()
                ids.removeAt(i)
                ids.add(i - 1, folder.id)
                // All siblings are sent, not only the two that moved.
                FavoritesRepository.reorderFolders(ids)
            }
        }
    }
}

// Сдвиг папки списка чатов (не подпапки избранного).
class FolderActionThree(
    private val scope: CoroutineScope,
    private val folder: Folder,
    private val folders: State<List<Folder>>
) : Function0<Unit> {

    override fun invoke() {
        scope.launch {
            val ids = folders.value.map { it.id }.toMutableList()
            val idx = ids.indexOf(folder.id)
            // The guard covers both a folder that is not found and the first folder.
            if (idx <= 0) return@launch
            // Example: ids [a, b, c] with folder = c gives [a, c, b].
            ids.removeAt(idx); ids.add(idx - 1, folder.id)
            // A failure here is ignored, and the reload on the next line still runs.
            runCatching { TransportManager.api.reorderFolders(ids) }
            FoldersRepository.reload()
        }
    }
}
