package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the save button — changes between "create" and "save". */
internal class FolderButtonLabel(private val folderId: String?) {
    @Composable
    fun RowScope.Content() {
        // A null folderId means a new folder, matching FolderSaver's create branch.
        Text(if (folderId == null) "Создать" else "Сохранить")
    }
}
