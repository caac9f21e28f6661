/*
 * Content-type function that yields null for any item.
 */
package ru.calneria.app.ui.folders

internal object FolderEditorNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
