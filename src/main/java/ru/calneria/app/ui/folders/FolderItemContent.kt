/*
 * Renders one folder row and a divider below it for a lazy list, wiring edit, delete and move
 * actions to the folder at the given index. Move availability is judged against the live folders
 * state, not the items snapshot. Delete gets the shared candidate state rather than the
 * repository.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.repository.Folder

internal class FolderItemContent(
    private val items: List<Folder>,
    private val folders: State<List<Folder>>,
    private val onEdit: (String) -> Unit,
    private val deleteCandidate: MutableState<Folder?>,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val folder = items[index]
        // first() and last() throw if the folders list is empty, and a lone folder can move
        // neither up nor down.
        FolderRow(
            folder = folder,
            canMoveUp = folder != folders.value.first(),
            canMoveDown = folder != folders.value.last(),
            onEdit = EditFolderAction(onEdit, folder),
            onDelete = DeleteFolderAction(folder, deleteCandidate),
            onMoveUp = FolderActionThree(
                scope = scope,
                folder = folder,
                folders = folders
            ),
            onMoveDown = FolderActionFour(
                scope = scope,
                folder = folder,
                folders = folders
            )
        )
        HorizontalDivider()
    }
}
