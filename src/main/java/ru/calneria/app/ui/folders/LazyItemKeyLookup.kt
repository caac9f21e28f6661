/*
 * Adapts a per-item key function to an index lookup over categories.
 */
package ru.calneria.app.ui.folders

private class LazyItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<CategoryDef>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any =
        key(items[index])
}
