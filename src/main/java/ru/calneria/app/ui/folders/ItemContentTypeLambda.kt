package ru.calneria.app.ui.folders

/**
 * The `contentType` lambda passed to lazy grid `items(...)`: maps an item index to the
 * content type that [contentType] computes for that item.
 */
internal class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Looks the item up by index, so items must match the grid's item count.
     */
    override fun invoke(item: Int): Any? = contentType(items[item])
}
