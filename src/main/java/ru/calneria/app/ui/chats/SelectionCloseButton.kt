/*
 * Shows a cancel icon that ends chat selection by turning the shared mode flag off and emptying
 * the shared list of selected ids.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Кнопка закрытия режима выделения чатов; очищает список выбранных и выходит из режима.
 */
internal class SelectionCloseButton(
    private val selectedIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Clearing the ids along with the mode means a later selection starts from zero rather
        // than from the old picks.
        IconButton(onClick = { selectionMode.value = false; selectedIds.clear() }) {
            Icon(Icons.Default.Close, contentDescription = "Отмена")
        }
    }
}
