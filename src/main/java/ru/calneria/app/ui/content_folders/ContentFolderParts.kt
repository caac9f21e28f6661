package ru.calneria.app.ui.content_folders

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// Части строки папки в ContentFoldersScreen.

@Composable
internal fun TopBarNavigationIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
}

/** Нажатие открывает ленту папки. */
internal class ContentFoldersClick(
    private val folder: ContentFoldersViewModel.Folder,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("content_folder/${Uri.encode(folder.id)}")
    }
}

/** Долгое нажатие открывает меню этой папки. */
internal class ContentFoldersLongClick(
    private val folder: ContentFoldersViewModel.Folder,
    private val menuFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFolderId.value = folder.id
    }
}

internal class FolderMenuDismiss(private val menuFolderId: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        menuFolderId.value = null
    }
}

internal fun FolderCardContent(folder: ContentFoldersViewModel.Folder): @Composable ColumnScope.() -> Unit = {
    Text(folder.name, Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
}

internal fun FolderMenuContent(
    folder: ContentFoldersViewModel.Folder,
    menuFolderId: MutableState<String?>,
    renameTarget: MutableState<ContentFoldersViewModel.Folder?>,
    deleteTarget: MutableState<ContentFoldersViewModel.Folder?>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(text = { Text("Переименовать") }, onClick = { menuFolderId.value = null; renameTarget.value = folder })
    DropdownMenuItem(text = { Text("Удалить") }, onClick = { menuFolderId.value = null; deleteTarget.value = folder })
    // Папка в папке: выбор папки, куда положить эту.
    val activity = LocalContext.current as Activity
    DropdownMenuItem(text = { Text("Добавить в папку") }, onClick = { menuFolderId.value = null; showAddToFolderMenu(activity, "folder", folder.id) })
}
