/*
 * Asks for the rename dialog by writing the chosen folder into shared state. A later call replaces
 * the earlier folder.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.repository.FavoriteFolder

internal class OpenRenameDialogAction(private val renameDialog: MutableState<FavoriteFolder?>) :
    (FavoriteFolder) -> Unit {
    override fun invoke(it: FavoriteFolder) {
        renameDialog.value = it
    }
}
