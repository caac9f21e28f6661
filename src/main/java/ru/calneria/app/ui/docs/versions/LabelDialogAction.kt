/*
 * Callable that stores this row's id in labelDialogFor, replacing any id held there before.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.runtime.MutableState

internal class LabelDialogAction(
    private val row: VersionRow,
    private val labelDialogFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        labelDialogFor.value = row.id
    }
}
