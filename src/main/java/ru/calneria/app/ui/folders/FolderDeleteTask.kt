/*
 * Deletes one folder through the repository, discarding any exception the deletion throws.
 */
package ru.calneria.app.ui.folders

import ru.calneria.app.data.repository.Folder
import ru.calneria.app.data.repository.FoldersRepository

internal class FolderDeleteTask(private val target: Folder) {
    suspend fun run() {
        runCatching { FoldersRepository.deleteFolder(target.id) }
    }
}
