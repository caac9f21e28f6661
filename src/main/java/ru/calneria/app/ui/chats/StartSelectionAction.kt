/*
 * Enters selection mode with exactly one selected message: the list is cleared before the captured
 * id is added, so earlier selections never carry over.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.calneria.app.data.api.MessageItem

internal class StartSelectionAction(
    private val selectedIds: SnapshotStateList<String>,
    private val msg: MessageItem,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        selectionMode.value = true
        selectedIds.clear()
        selectedIds.add(msg.id)
    }
}
