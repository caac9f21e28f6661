package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Текстовая метка, показывающая количество выделенных чатов в ActionBar режима выделения.
 */
internal class SelectedCountText(
    private val selectedIds: SnapshotStateList<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading size from the snapshot list recomposes the label on every add or remove.
        Text("${selectedIds.size} выделено")
    }
}
