/*
 * Maps a list index to a key by passing the item at that index to key.
 */
package ru.calneria.app.ui.docs.versions

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
