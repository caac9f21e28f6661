/*
 * Maps a list index to the key computed for that item.
 */
package ru.calneria.app.ui.docs

private class ItemKeyLambda(
    private val key: (TrashItem) -> Any,
    private val items: List<TrashItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
