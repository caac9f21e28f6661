/*
 * Toggles one message in or out of a multi-selection while selection mode is on, and does nothing
 * when it is off. Removing the last selected id also ends selection mode, and adding is capped at
 * 100 ids, past which only a toast is shown.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.calneria.app.data.api.MessageItem

/**
 * isSelected is fixed when the callback is built, so it reflects the message's state at that time,
 * not when it runs.
 */
internal class MessageSelectionToggle(
    private val isSelected: Boolean,
    private val selectedIds: SnapshotStateList<String>,
    private val msg: MessageItem,
    private val context: Context,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        if (selectionMode.value) {
            if (isSelected) {
                selectedIds.remove(msg.id)
                if (selectedIds.isEmpty()) selectionMode.value = false
            } else {
                if (selectedIds.size >= 100) {
                    Toast.makeText(context, "Максимум 100", Toast.LENGTH_SHORT).show()
                } else {
                    selectedIds.add(msg.id)
                }
            }
        }
    }
}
