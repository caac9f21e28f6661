/*
 * Callback object that captures the shared selection list, one message and the selection-mode
 * flag, and changes both states when invoked.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.calneria.app.data.api.MessageItem

// Switches into selection mode with only this message selected.
private class SelectMessageAction(private val selectedIds: SnapshotStateList<String>, private val msg: MessageItem, private val selectionModeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        selectionModeState.value = true
        // Clearing runs first, so repeated calls never leave duplicate ids.
        selectedIds.clear(); selectedIds.add(msg.id)
    }
}
