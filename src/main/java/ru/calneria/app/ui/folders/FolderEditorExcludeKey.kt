/*
 * Maps a list index to the key of the item at that index.
 */
package ru.calneria.app.ui.folders

internal class FolderEditorExcludeKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
