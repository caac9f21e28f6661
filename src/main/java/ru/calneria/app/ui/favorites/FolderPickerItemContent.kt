package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Picker row that moves the item out of any subfolder (folder id null). */
private class FolderPickerItemContent(
    private val onPick: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Count and active are fixed, so this row is never highlighted; choosing it passes null
        // (no subfolder).
        FolderRow(
            label = "В общее (без подпапки)",
            count = 0,
            active = false,
            onClick = { onPick(null) },
        )
    }
}
