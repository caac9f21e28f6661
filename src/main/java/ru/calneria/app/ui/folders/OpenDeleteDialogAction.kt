/*
 * Asks for the delete dialog by writing the chosen folder into shared state. A later call replaces
 * the earlier folder.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.repository.FavoriteFolder

internal class OpenDeleteDialogAction(private val deleteDialog: MutableState<FavoriteFolder?>) :
    (FavoriteFolder) -> Unit {
    override fun invoke(it: FavoriteFolder) {
        deleteDialog.value = it
    }
}
