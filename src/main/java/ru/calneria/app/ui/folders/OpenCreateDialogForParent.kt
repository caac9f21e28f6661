/*
 * Opens the create dialog for a child of a given folder, unless the child would go too deep. In
 * that case it shows a long toast instead.
 */
package ru.calneria.app.ui.folders

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.calneria.app.data.repository.FavoriteFolder

internal class OpenCreateDialogForParent(
    private val ctx: Context,
    private val cat: CategoryDef,
    private val createDialog: MutableState<CreateDialogState?>,
) : (FavoriteFolder) -> Unit {
    override fun invoke(parent: FavoriteFolder) {
        // A child folder may not reach the third nesting level
        if (parent.depth + 1 >= 3) {
            Toast.makeText(
                ctx,
                "Лимит вложенности 3 уровня (расширяется в платной подписке)",
                Toast.LENGTH_LONG,
            ).show()
        } else {
            createDialog.value = CreateDialogState(cat.key, parent)
        }
    }
}
