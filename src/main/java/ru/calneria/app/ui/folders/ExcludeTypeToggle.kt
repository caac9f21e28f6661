package ru.calneria.app.ui.folders

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Adds [key] to or removes it from the excluded types when its checkbox is toggled. */
internal class ExcludeTypeToggle(
    private val excludeTypes: SnapshotStateList<String>,
    private val key: String,
) : (Boolean) -> Unit {
    override operator fun invoke(checked: Boolean) {
        // add appends even if key is already present. remove deletes one occurrence and does
        // nothing when absent.
        if (checked) excludeTypes.add(key) else excludeTypes.remove(key)
    }
}
