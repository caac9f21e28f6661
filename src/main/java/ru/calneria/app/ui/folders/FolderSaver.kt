package ru.calneria.app.ui.folders

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.coroutines.cancellation.CancellationException

import ru.calneria.app.data.repository.FolderRules
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.data.repository.toJson
import ru.calneria.app.transport.TransportManager

/**
 * Persists a folder.
 *
 * When [folderId] is null a new folder is created; otherwise the existing
 * folder is updated. On failure it returns without reloading or calling
 * [onBack]. Otherwise it reloads [FoldersRepository] and calls [onBack].
 */
internal class FolderSaver(
    private val includeTypes: SnapshotStateList<String>,
    private val includeChats: SnapshotStateList<String>,
    private val excludeTypes: SnapshotStateList<String>,
    private val excludeChats: SnapshotStateList<String>,
    private val onBack: () -> Unit,
    private val folderId: String?,
    private val name: MutableState<String>,
    private val icon: MutableState<String>,
) {
    suspend fun save() {
        // toList copies each state list, so edits made while the request suspends don't change the
        // rules sent.
        val rules = FolderRules(
            includeTypes = includeTypes.toList(),
            includeChats = includeChats.toList(),
            excludeTypes = excludeTypes.toList(),
            excludeChats = excludeChats.toList(),
        )
        // If either request fails, save returns early so the screen and its edits stay;
        // cancellation is rethrown.
        runCatching {
            if (folderId == null) {
                TransportManager.api.createFolder(
                    name = name.value.ifBlank { null },
                    icon = icon.value,
                    rules = rules.toJson(),
                )
            } else {
                // As on create, a blank or whitespace-only name is sent as null.
                TransportManager.api.updateFolder(
                    folderId,
                    true,
                    name.value.ifBlank { null },
                    icon.value,
                    rules.toJson(),
                )
            }
        }.onFailure {
            if (it is CancellationException) throw it
            return
        }
        // The reload is awaited before onBack is called.
        FoldersRepository.reload()
        onBack()
    }
}
