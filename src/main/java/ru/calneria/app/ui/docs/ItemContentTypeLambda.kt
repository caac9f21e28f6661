/*
 * Maps a list index to the content type of the item there.
 */
package ru.calneria.app.ui.docs

private class ItemContentTypeLambda(
    private val contentType: (TrashItem) -> Any,
    private val items: List<TrashItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = contentType(items[index])
}
