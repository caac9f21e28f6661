package ru.calneria.app.ui.docs

import androidx.compose.runtime.MutableState

// Selects an item for permanent deletion and resets the confirmation input.
private class PurgeItemAction(
    private val item: TrashItem,
    private val purgeOne: MutableState<TrashItem?>,
    private val purgeOneConfirm: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        purgeOne.value = item
        // Clears confirmation text so input typed for an earlier item never carries over.
        purgeOneConfirm.value = ""
    }
}
