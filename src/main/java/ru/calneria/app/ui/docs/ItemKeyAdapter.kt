package ru.calneria.app.ui.docs

// Turns an item key selector into one that takes the item's index.
class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be inside items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
