package ru.calneria.app.ui.docs

import androidx.compose.runtime.MutableState

// Restores a trashed item within the currently selected scope.
private class RestoreItemAction(
    private val vm: DocsViewModel,
    private val item: TrashItem,
    private val scopeState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Scope is read at click time, so the current tab decides the target.
        vm.trashRestore(item.id, scopeState.value)
    }
}
