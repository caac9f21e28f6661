/*
 * Callback that, when invoked, stores its folder in shared state as the pending deletion
 * candidate.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.repository.Folder

class DeleteFolderAction(
    private val f: Folder,
    private val deleteCandidate: MutableState<Folder?>
) : Function0<Unit> {

    override fun invoke() {
        deleteCandidate.value = f
    }
}
