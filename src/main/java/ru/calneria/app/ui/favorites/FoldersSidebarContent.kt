/*
 * Feeds the folders sidebar from shared state. It reads the folder list, keeps only folders whose
 * category equals activeKind, and writes the picked folder id back into activeFolderIdState.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import ru.calneria.app.data.repository.FavoriteFolder

/** Sidebar listing only the folders of the active category. */
internal class FoldersSidebarContent(
    private val activeKind: String,
    private val foldersState: State<List<FavoriteFolder>>,
    private val activeFolderIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        val folders by foldersState
        var activeFolderId by activeFolderIdState
        FoldersSidebar(
            kind = activeKind,
            folders = folders.filter { it.category == activeKind },
            activeId = activeFolderId,
            onPick = { activeFolderId = it },
        )
    }
}
