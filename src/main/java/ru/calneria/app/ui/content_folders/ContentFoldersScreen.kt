/*
 * Shows a screen that lists content folders from ContentFoldersViewModel and lets the user create,
 * rename and delete them through dialogs. The screen collects three flows from the model (folders,
 * a loading flag and an error text) and picks one of four bodies from them. Four remembered states
 * drive the rest: a create flag, rename and delete targets, and a fab menu value handed to each
 * list item. Each dialog appears while its state is set, and its confirm and dismiss paths set
 * that state back to false or null.
 */
package ru.calneria.app.ui.content_folders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Create
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController

/**
 * onBack defaults to popping the nav back stack, and model defaults to the ViewModel from the
 * current owner, so callers usually pass only navController.
 */
@Composable
fun ContentFoldersScreen(
    navController: NavController,
    onBack: () -> Unit = { navController.popBackStack() },
    model: ContentFoldersViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values are the latest seen while the screen was visible.
    val folders by model.folders.collectAsStateWithLifecycle()
    val loadingFolders by model.loadingFolders.collectAsStateWithLifecycle()
    val errorText by model.error.collectAsStateWithLifecycle()

    // These use remember rather than rememberSaveable, so they reset on configuration change.
    val createDialog = remember { mutableStateOf(false) }
    val renameTarget = remember { mutableStateOf<ContentFoldersViewModel.Folder?>(null) }
    val deleteTarget = remember { mutableStateOf<ContentFoldersViewModel.Folder?>(null) }
    val fabMenu = remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    TopBarNavigationIcon(onNavigateBack = onBack)
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { createDialog.value = true }) {
                Icon(imageVector = Icons.Rounded.Create, contentDescription = "Создать папку")
            }
        },
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branches are tried in order. With no folders, loading wins over an error, so an
            // empty, loading list with an error still shows the loading text. Once any folder
            // exists, the list shows whatever loading or error say.
            when {
                folders.isEmpty() && loadingFolders -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Загрузка…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                folders.isEmpty() && errorText != null -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // errorText is a delegated property, so the null check above does not
                    // smart-cast it, and orEmpty supplies a plain String.
                    Text(errorText.orEmpty(), color = MaterialTheme.colorScheme.error)
                }
                folders.isEmpty() -> Box(
                    Modifier.fillMaxSize().padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "Пока нет папок. Нажмите «+», чтобы создать первую.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keys are folder ids, so they must be unique within the list, or
                        // LazyColumn throws on a repeated key. ContentFoldersItem returns a
                        // function that is invoked here with the item scope and index.
                        items(folders.size, key = { folders[it].id }) { index ->
                            ContentFoldersItem(folders, fabMenu, navController, renameTarget, deleteTarget)(this, index)
                        }
                    }
                }
            }
        }
    }

    // Confirming calls the model and closes the dialog at once, without waiting for the new folder
    // to appear in the list.
    if (createDialog.value) {
        FolderNameDialog(
            title = "Новая папка",
            initial = "",
            onDismiss = { createDialog.value = false },
            onConfirm = { name ->
                model.createFolder(name)
                createDialog.value = false
            },
        )
    }
    // Setting a rename target opens this dialog with the field prefilled with that folder's
    // current name.
    renameTarget.value?.let { t ->
        FolderNameDialog(
            title = "Переименовать",
            initial = t.name,
            onDismiss = { renameTarget.value = null },
            onConfirm = { name ->
                model.renameFolder(t.id, name)
                renameTarget.value = null
            },
        )
    }
    // Deletion runs only from the confirm button. Outside taps and the cancel button just clear
    // the target.
    deleteTarget.value?.let { t ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Удалить папку?") },
            text = { Text("Папка «${t.name}» будет удалена. Сами блоги/чаты/каналы останутся.") },
            confirmButton = {
                TextButton(onClick = {
                    model.deleteFolder(t.id)
                    deleteTarget.value = null
                }) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget.value = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Shared by create and rename. OK is enabled only when the trimmed text is non-empty, but
 * onConfirm gets the untrimmed text: "  Work " enables OK and is passed as "  Work ", while "   "
 * keeps OK disabled.
 */
@Composable
private fun FolderNameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The field is seeded from initial when the dialog enters composition. remember has no key, so
    // a later change to initial while the dialog is shown does not reset it.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Название") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(name) },
                enabled = name.trim().isNotEmpty(),
            ) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
