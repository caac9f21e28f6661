/*
 * Lists the chat folders with controls to reorder, edit and delete them, followed by a few
 * settings items, and shows the favourites folder tree on a second tab. The folder list and
 * settings come from FoldersRepository state flows collected into Compose state, and both are
 * reloaded once when the screen enters composition. The tab index and the folder pending deletion
 * live in remembered state. The delete dialog is drawn outside the Scaffold whenever a folder is
 * pending, and confirming it runs FolderDeleteTask in the screen's coroutine scope.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.Folder
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.ui.folders.ComposableSingletonsFoldersListScreenKt as S

/** Папки списка чатов (порядок, правка, удаление, настройки полосы) и подпапки избранного. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FoldersListScreen(onBackClick: () -> Unit, onFolderEdit: (String) -> Unit, onCreateNew: () -> Unit) {
    // The scope is tied to this composition, so work launched in it, such as a delete, is
    // cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    val folders = FoldersRepository.folders.collectAsState()
    val settings = FoldersRepository.settings.collectAsState()
    val tab = remember { mutableStateOf(0) }
    // A non-null value means a delete is awaiting confirmation; the dialog below is shown exactly
    // while it holds a folder.
    val deleteCandidate = remember { mutableStateOf<Folder?>(null) }

    // Because it is keyed on Unit, the reload runs once per entry into composition, not on each
    // recomposition. The two calls are wrapped separately, so a failing folder reload does not
    // skip the settings reload.
    LaunchedEffect(Unit) {
        runCatching { FoldersRepository.reload() }
        runCatching { FoldersRepository.reloadSettings() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = S.lambda_1,
                navigationIcon = { IconButton(onClick = onBackClick, content = S.lambda_2) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab.value) {
                Tab(selected = tab.value == 0, onClick = { tab.value = 0 }, text = S.lambda_3)
                Tab(selected = tab.value == 1, onClick = { tab.value = 1 }, text = S.lambda_4)
            }
            // Any tab value other than 1 shows the folder list.
            if (tab.value == 1) {
                FavoriteFoldersTree()
            } else {
                val items = folders.value
                LazyColumn(Modifier.fillMaxSize()) {
                    // An empty list adds a placeholder item, but the create button and settings
                    // items below still follow it.
                    if (items.isEmpty()) item(content = S.lambda_5)
                    // Keying by folder id keeps each row's state with its folder when the order
                    // changes. Ids must be unique, because LazyColumn rejects duplicate keys.
                    items(items.size, key = { items[it].id }) { index ->
                        FolderItemContent(items, folders, onFolderEdit, deleteCandidate, scope)(this, index)
                    }
                    item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            Button(onClick = onCreateNew, content = S.lambda_6)
                        }
                    }
                    item(content = S.lambda_7)
                    item(content = S.lambda_8)
                    item { SwipeBetweenItem(settings, scope) }
                }
            }
        }
    }

    // Confirming clears deleteCandidate before launching, so the dialog closes at once while the
    // captured target is still passed to the delete task. A folder with no name is shown as empty
    // quotes.
    deleteCandidate.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteCandidate.value = null },
            title = S.lambda_11,
            text = { Text("«${target.name ?: ""}»") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteCandidate.value = null
                        scope.launch { FolderDeleteTask(target).run() }
                    },
                    content = S.lambda_9,
                )
            },
            dismissButton = { TextButton(onClick = { deleteCandidate.value = null }, content = S.lambda_10) },
        )
    }
}

/**
 * One folder line: icon, a name that fills the free width, then up, down, edit and delete buttons
 * that only forward their taps to the caller's handlers.
 */
@Composable
internal fun FolderRow(
    folder: Folder,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(FolderIcons.iconFor(folder.icon), contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(folder.name ?: "", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // The caller decides through canMoveUp and canMoveDown which moves are offered; a disabled
        // button ignores taps.
        IconButton(onClick = onMoveUp, enabled = canMoveUp, content = S.lambda_12)
        IconButton(onClick = onMoveDown, enabled = canMoveDown, content = S.lambda_13)
        IconButton(onClick = onEdit, content = S.lambda_14)
        IconButton(onClick = onDelete, content = S.lambda_15)
    }
}
