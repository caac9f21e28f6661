/*
 * Callback that, when invoked, passes its folder's id to onEdit.
 */
package ru.calneria.app.ui.folders

import ru.calneria.app.data.repository.Folder

class EditFolderAction(
    private val onEdit: (String) -> Unit,
    private val f: Folder
) : Function0<Unit> {

    override fun invoke() {
        onEdit(f.id)
    }
}
