/*
 * Shows favourite folders as one collapsible tree card per fixed category and sends the user's
 * edits to FavoritesRepository. The top composable collects the repository's folder list and asks
 * for a reload on entry. It then gives each category card only that category's folders, and the
 * card flattens them depth-first into indented rows. Row buttons either set one of three nullable
 * dialog states or launch a reorder. A confirmed dialog clears its state and then launches the
 * matching repository call on the composition's coroutine scope.
 */
package ru.calneria.app.ui.folders

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.FavoriteFolder
import ru.calneria.app.data.repository.FavoritesRepository

@Composable
fun FavoriteFoldersTree(contentPadding: PaddingValues = PaddingValues(0.dp)) {
    // Each new list from the repository recomposes the whole tree, and the same list is captured
    // by the move callbacks below.
    val favoriteFolders by FavoritesRepository.favoriteFolders.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The Unit key runs the reload once each time this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        FavoritesRepository.reloadFavoriteFolders()
    }

    // A null value hides the dialog and a non-null value holds its target. These use plain
    // remember, so an open dialog does not survive activity recreation.
    var createDialog by remember { mutableStateOf<CreateDialogState?>(null) }
    var renameDialog by remember { mutableStateOf<FavoriteFolder?>(null) }
    var deleteDialog by remember { mutableStateOf<FavoriteFolder?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = contentPadding
    ) {
        // The category key gives each card a stable identity. The move lambdas pass the folder
        // list read in this composition, so moveFolder orders siblings by the positions the user
        // currently sees.
        items(CATEGORIES, key = { it.key }) { def ->
            CategorySection(
                category = def,
                allFolders = favoriteFolders.filter { it.category == def.key },
                onAddRoot = {
                    createDialog = CreateDialogState(category = def.key, parent = null)
                },
                onAddChild = { parent ->
                    createDialog = CreateDialogState(category = def.key, parent = parent)
                },
                onRename = { folder -> renameDialog = folder },
                onDelete = { folder -> deleteDialog = folder },
                onMoveUp = { folder -> scope.launch { moveFolder(favoriteFolders, folder, -1, context) } },
                onMoveDown = { folder -> scope.launch { moveFolder(favoriteFolders, folder, +1, context) } }
            )
        }
    }

    // A null parent means a top-level folder in the category. Otherwise the parent's id is passed
    // to createFolder, and the same null check picks the dialog title.
    createDialog?.let { state ->
        FolderNameDialog(
            title = if (state.parent == null) "Новая подпапка" else "Новая вложенная подпапка",
            initial = "",
            onDismiss = { createDialog = null },
            onSave = { name ->
                val category = state.category
                val parent = state.parent
                createDialog = null
                scope.launch { FavoritesRepository.createFolder(name, category, parent?.id) }
            }
        )
    }

    // Only the name is sent to updateFolder. The rename dialog is pre-filled with the folder's
    // current name.
    renameDialog?.let { folder ->
        FolderNameDialog(
            title = "Переименовать подпапку",
            initial = folder.name,
            onDismiss = { renameDialog = null },
            onSave = { newName ->
                renameDialog = null
                scope.launch { FavoritesRepository.updateFolder(folder.id, newName = newName) }
            }
        )
    }

    // Dismissing or cancelling only clears the state. The repository's deleteFolder is called only
    // from the confirm button.
    deleteDialog?.let { folder ->
        AlertDialog(
            onDismissRequest = { deleteDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    deleteDialog = null
                    scope.launch { FavoritesRepository.deleteFolder(folder.id) }
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deleteDialog = null }) { Text("Отмена") }
            },
            title = { Text("Удалить подпапку?") },
            text = { Text("«${folder.name}» — все вложенные подпапки и связанные записи будут отвязаны.") }
        )
    }
}

@Composable
internal fun CategorySection(
    category: CategoryDef,
    allFolders: List<FavoriteFolder>,
    onAddRoot: () -> Unit,
    onAddChild: (FavoriteFolder) -> Unit,
    onRename: (FavoriteFolder) -> Unit,
    onDelete: (FavoriteFolder) -> Unit,
    onMoveUp: (FavoriteFolder) -> Unit,
    onMoveDown: (FavoriteFolder) -> Unit
) {
    // Keyed by the category key and saveable, so each card keeps its own expanded flag across
    // recreation; cards start expanded.
    var expanded by rememberSaveable(category.key) { mutableStateOf(true) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // The header row holds the expand toggle, the title, which takes the spare width, and a
        // button that opens the create dialog with no parent.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = { expanded = !expanded }) {
                Icon(
                    imageVector = if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowRight,
                    contentDescription = if (expanded) "Свернуть" else "Развернуть"
                )
            }
            Text(
                category.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = onAddRoot) {
                Icon(Icons.Default.Add, contentDescription = "Добавить подпапку")
            }
        }

        if (expanded) {
            HorizontalDivider()
            // The tree is flattened on every recomposition while the card is expanded. Folders are
            // not laid out at all while it is collapsed.
            val flat = flattenTree(allFolders)
            if (flat.isEmpty()) {
                Text(
                    "Подпапок ещё нет. Создайте через «+».",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Siblings are the folders in this category with the same parentId, so every
                    // top-level row gets all top-level folders. FolderTreeRow uses this list to
                    // enable or disable its move buttons.
                    flat.forEach { folder ->
                        val siblings = allFolders.filter { it.parentId == folder.parentId }
                        FolderTreeRow(
                            folder = folder,
                            siblings = siblings,
                            onAddChild = onAddChild,
                            onRename = onRename,
                            onDelete = onDelete,
                            onMoveUp = onMoveUp,
                            onMoveDown = onMoveDown
                        )
                    }
                }
            }
        }
    }
}

// Сдвигает подпапку на [delta] среди соседей (та же категория и родитель); ошибка — тостом.
private suspend fun moveFolder(all: List<FavoriteFolder>, folder: FavoriteFolder, delta: Int, context: Context) {
    // For example, siblings with positions giving the order [a, b, c] and moving c with delta -1:
    // i = 2, target 1 is in range, and removing then inserting gives [a, c, b].
    val ids = all.filter { it.category == folder.category && it.parentId == folder.parentId }
        .sortedBy { it.position }.map { it.id }.toMutableList()
    val i = ids.indexOf(folder.id)
    // If the folder is gone from the list, i is -1. A move past either end, such as a with delta
    // -1, returns without calling the repository.
    if (i < 0 || i + delta !in ids.indices) return
    ids.removeAt(i)
    ids.add(i + delta, folder.id)
    // The full sibling id order is sent, not just the moved folder. On failure the toast shows the
    // exception message, or "?" when there is none.
    FavoritesRepository.reorderFolders(ids).onFailure {
        Toast.makeText(context, "Не удалось переместить: ${it.message ?: "?"}", Toast.LENGTH_SHORT).show()
    }
}

// Depth-first order: every folder is followed by its subfolders, siblings sorted by position.
private fun flattenTree(all: List<FavoriteFolder>): List<FavoriteFolder> {
    // The walk starts at null and only descends through ids that exist in this list. A folder
    // whose parentId matches no folder here never reaches the result.
    val byParent = all.groupBy { it.parentId }
    val result = mutableListOf<FavoriteFolder>()
    fun visit(parentId: String?) {
        byParent[parentId]?.sortedBy { it.position }?.forEach { folder ->
            result.add(folder)
            visit(folder.id)
        }
    }
    visit(null)
    return result
}

@Composable
private fun FolderTreeRow(
    folder: FavoriteFolder,
    siblings: List<FavoriteFolder>,
    onAddChild: (FavoriteFolder) -> Unit,
    onRename: (FavoriteFolder) -> Unit,
    onDelete: (FavoriteFolder) -> Unit,
    onMoveUp: (FavoriteFolder) -> Unit,
    onMoveDown: (FavoriteFolder) -> Unit
) {
    // idx is -1 when the folder is missing from its siblings, which disables both move buttons.
    // With three siblings, idx 0 can only move down and idx 2 can only move up.
    val idx = siblings.sortedBy { it.position }.indexOfFirst { it.id == folder.id }
    val canUp = idx > 0
    val canDown = idx >= 0 && idx < siblings.sortedBy { it.position }.lastIndex

    // Indent grows by INDENT_DP per depth level: depth 2 gives 12 + 40 = 52 dp on the left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (12 + folder.depth * INDENT_DP).dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = folder.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        IconButton(onClick = { onMoveUp(folder) }, enabled = canUp) { Icon(Icons.Default.ArrowUpward, "Вверх") }
        IconButton(onClick = { onMoveDown(folder) }, enabled = canDown) { Icon(Icons.Default.ArrowDownward, "Вниз") }
        IconButton(onClick = { onRename(folder) }) { Icon(Icons.Default.Edit, "Переименовать") }
        IconButton(onClick = { onDelete(folder) }) { Icon(Icons.Default.Delete, "Удалить") }
        // Children can be added only when depth + 1 < UI_DEPTH_LIMIT. With the limit at 3, rows of
        // depth 0 and 1 have the button enabled and depth 2 or more have it disabled.
        IconButton(onClick = { onAddChild(folder) }, enabled = folder.depth + 1 < UI_DEPTH_LIMIT) {
            Icon(Icons.Default.CreateNewFolder, "Вложенная подпапка")
        }
    }
    HorizontalDivider()
}

@Composable
private fun FolderNameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // initial is read only when the dialog first enters composition. Because the caller removes
    // the dialog by nulling its state, each opening starts again from the given initial text.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { text.trim().takeIf { it.isNotEmpty() }?.let(onSave) },
                enabled = text.trim().isNotEmpty()
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
    )
}

/**
 * Left padding in dp added for each level of folder depth.
 */
private const val INDENT_DP = 20
/**
 * Depth bound used only to enable the add-subfolder button in each row.
 */
private const val UI_DEPTH_LIMIT = 3

/**
 * List order sets the order of the cards. Each key is matched against FavoriteFolder.category and
 * used as a LazyColumn item key, so keys must be unique or the list will throw.
 */
private val CATEGORIES = listOf(
    CategoryDef("message", "Сообщения"),
    CategoryDef("image", "Картинки"),
    CategoryDef("circle", "Кружки"),
    CategoryDef("audio", "Аудио"),
    CategoryDef("post", "Посты")
)
