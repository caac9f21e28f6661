/*
 * Adapts a per-item contentType function to an index lookup over the category list.
 */
package ru.calneria.app.ui.folders

private class LazyItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<CategoryDef>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? =
        contentType(items[index])
}
