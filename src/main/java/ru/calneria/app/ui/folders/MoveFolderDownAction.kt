package ru.calneria.app.ui.folders

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository

internal class MoveFolderDownAction(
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
            // Skips -1 (folder not among the siblings) and the last sibling, which cannot move
            // further down.
            if (i >= 0 && i < list.lastIndex) {
                val ids = list.map { it.id }.toMutableList()
                ids.removeAt(i)
                // Example: ids [a, b, c], moving a gives [b, a, c]; the whole sibling list is
                // passed on.
                ids.add(i + 1, folder.id)
                FavoritesRepository.reorderFolders(ids)
            }
        }
    }
}
