/*
 * Draws one folder row of a lazy list as a card with tap and long-press handlers and an attached
 * dropdown menu. The rows share `menuFolderId`, which holds the id of the folder whose menu should
 * show. Each row compares that id with its own folder's id. The rename and delete targets are
 * passed through to the menu content.
 */
package ru.calneria.app.ui.content_folders

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

internal class ContentFoldersItem(
    private val items: List<ContentFoldersViewModel.Folder>,
    private val menuFolderId: MutableState<String?>,
    private val navController: NavController,
    private val renameTarget: MutableState<ContentFoldersViewModel.Folder?>,
    private val deleteTarget: MutableState<ContentFoldersViewModel.Folder?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // `index` must be within `items`, or the lookup throws.
        val folder = items[index]
        Box {
            // Long press opens this folder's menu
            val onLongClick = remember(folder) { ContentFoldersLongClick(folder, menuFolderId) }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = ContentFoldersClick(folder, navController),
                        onLongClick = onLongClick
                    ),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                content = FolderCardContent(folder)
            )

            // Read on each recomposition: if `menuFolderId` is "a", only a row whose folder id is
            // "a" expands, and null closes every row.
            val expanded = menuFolderId.value == folder.id

            DropdownMenu(
                expanded = expanded,
                onDismissRequest = remember { FolderMenuDismiss(menuFolderId) },
                content = FolderMenuContent(folder, menuFolderId, renameTarget, deleteTarget)
            )
        }
    }
}
