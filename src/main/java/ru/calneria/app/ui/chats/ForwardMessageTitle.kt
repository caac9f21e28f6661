/*
 * Shows a prompt while the shared selection is empty and a count of selected chats otherwise,
 * recomposing as the list changes.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

class ForwardMessageTitle(private val selected: SnapshotStateList<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (selected.isEmpty()) "Выберите чаты" else "Выбрано: ${selected.size}")
    }
}
