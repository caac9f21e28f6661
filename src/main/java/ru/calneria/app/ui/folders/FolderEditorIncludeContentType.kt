/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.calneria.app.ui.folders

internal class FolderEditorIncludeContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
