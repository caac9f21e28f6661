/*
 * Renders one category in a lazy list of folder categories. It filters the shared folder state
 * down to that category and wires callbacks that either set dialog state or launch repository
 * calls in the given scope. CategorySection turns up and down arrows into reorder requests by
 * finding a folder's neighbour among same-parent siblings ordered by position.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository

// Один элемент списка категорий: папки категории и обработчики диалогов.
@Composable
private fun LazyItemScope.CategoryItem(
    index: Int,
    items: List<CategoryDef>,
    folders: State<List<FavoriteFolder>>,
    createDialog: MutableState<Pair<CategoryDef, String?>?>,
    renameDialog: MutableState<FavoriteFolder?>,
    deleteDialog: MutableState<FavoriteFolder?>,
    scope: CoroutineScope,
) {
    val def = items[index]
    // Keeps folders of every nesting level whose category equals the category key.
    val list = folders.value.filter { it.category == def.key }
    // Диалог открывается без родителя — новая папка верхнего уровня в категории.
    val open = remember(def) { { createDialog.value = def to null } }
    // Unlike open, the pair carries the parent's id, so the new folder is created under that
    // parent.
    val createSub: (FavoriteFolder) -> Unit = { parent ->
        createDialog.value = def to parent.id
    }
    val rename = remember { { f: FavoriteFolder -> renameDialog.value = f } }
    val delete = remember { { f: FavoriteFolder -> deleteDialog.value = f } }
    // The pair is (folder id, new parent id); moving a folder under itself is skipped.
    val move: (Pair<String, String?>) -> Unit = { (folderId, targetParentId) ->
        scope.launch {
            // Ends quietly if the folder id is no longer in the current list.
            folders.value.find { it.id == folderId } ?: return@launch
            if (targetParentId != folderId) {
                FavoritesRepository.moveFolder(folderId, targetParentId)
            }
        }
    }
    val reorder: (Pair<FavoriteFolder, FavoriteFolder>) -> Unit = { (source, target) ->
        scope.launch {
            val srcIdx = folders.value.indexOfFirst { it.id == source.id }
            val dstIdx = folders.value.indexOfFirst { it.id == target.id }
            if (srcIdx >= 0 && dstIdx >= 0) {
                // Indices are taken from the full list across all categories, and only the
                // target's index is passed; if the target is the fifth folder overall,
                // reorderFolder gets 4.
                FavoritesRepository.reorderFolder(source.id, dstIdx)
            }
        }
    }
    CategorySection(
        def,
        list,
        open,
        createSub,
        rename,
        delete,
        move,
        reorder,
    )
    Spacer(Modifier.size(8.dp))
}

// Раздел категории для пар «что → куда»: стрелки меняют подпапку местами с соседней.
@Composable
private fun CategorySection(
    category: CategoryDef,
    allFolders: List<FavoriteFolder>,
    onAddRoot: () -> Unit,
    onAddChild: (FavoriteFolder) -> Unit,
    onRename: (FavoriteFolder) -> Unit,
    onDelete: (FavoriteFolder) -> Unit,
    onMove: (Pair<String, String?>) -> Unit,
    onReorder: (Pair<FavoriteFolder, FavoriteFolder>) -> Unit,
) {
    // For sibling positions 0, 1, 2 with f second, d = -1 returns the first sibling; on the first
    // sibling getOrNull(-1) returns null, and no reorder is sent.
    fun neighbour(f: FavoriteFolder, d: Int) =
        allFolders.filter { it.parentId == f.parentId }.sortedBy { it.position }.let { it.getOrNull(it.indexOf(f) + d) }
    CategorySection(
        category, allFolders, onAddRoot, onAddChild, onRename, onDelete,
        onMoveUp = { f -> neighbour(f, -1)?.let { onReorder(f to it) } },
        onMoveDown = { f -> neighbour(f, +1)?.let { onReorder(f to it) } },
    )
}
