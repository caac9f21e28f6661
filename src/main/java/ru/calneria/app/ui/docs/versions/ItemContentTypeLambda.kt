/*
 * Maps a list index to a content type by passing the item at that index to contentType.
 */
package ru.calneria.app.ui.docs.versions

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
