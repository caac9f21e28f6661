/*
 * Turns a per-item content-type function into an index lookup over a fixed folder list.
 */
package ru.calneria.app.ui.folders

import ru.calneria.app.data.repository.Folder

private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Folder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
