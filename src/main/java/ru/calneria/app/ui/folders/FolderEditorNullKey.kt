/*
 * Key function that yields null for any item.
 */
package ru.calneria.app.ui.folders

internal object FolderEditorNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
