/*
 * Supplies an item-key function that returns null for every item.
 */
package ru.calneria.app.ui.folders

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
