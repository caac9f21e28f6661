/*
 * Draws one include checkbox row per index: the pair at that index gives a type key and its label,
 * and the box is checked while includeTypes holds that key.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class FolderEditorIncludeRow(
    private val items: List<Pair<String, String>>,
    private val includeTypes: SnapshotStateList<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val (key, label) = items[index]
            // Reading the snapshot list here makes the row recompose whenever includeTypes
            // changes.
            val checked = includeTypes.contains(key)
            // Keyed on key only, so one toggle per type is reused across recompositions.
            val onToggle = remember(key) { ExcludeTypeToggle(includeTypes, key) }
            CheckboxRow(label, checked, onToggle)
        }
}
