/*
 * Turns a content-type function that takes an item into one that takes an index into items.
 */
package ru.calneria.app.ui.favorites

private class FolderPickerItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
