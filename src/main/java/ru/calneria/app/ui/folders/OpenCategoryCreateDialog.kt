/*
 * Opens the create dialog at a category's top level, passing its key and a null parent.
 */
package ru.calneria.app.ui.folders

import androidx.compose.runtime.MutableState

internal class OpenCategoryCreateDialog(
    private val cat: CategoryDef,
    private val createDialog: MutableState<CreateDialogState?>,
) : () -> Unit {
    override fun invoke() {
        createDialog.value = CreateDialogState(cat.key, null)
    }
}
