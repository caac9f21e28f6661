package ru.calneria.app.ui.folders

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.repository.Folder
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.transport.TransportManager

class MoveFolderDownAction(
    private val scope: CoroutineScope,
    private val f: Folder,
    private val folders: State<List<Folder>>
) : Function0<Unit> {

    override fun invoke() {
        scope.launch {
            val ids = folders.value.map { it.id }.toMutableList()
            val idx = ids.indexOf(f.id)
            // Not found, or already at lastIndex, leaves the order unchanged.
            if (idx < 0 || idx >= ids.lastIndex) return@launch
            // Example: ids [a, b, c] with f = a gives [b, a, c].
            ids.removeAt(idx); ids.add(idx + 1, f.id)
            // A failed request is dropped, and reload still runs, so the list shows the stored
            // order.
            runCatching { TransportManager.api.reorderFolders(ids) }
            FoldersRepository.reload()
        }
    }
}
