/*
 * Looks up the item at an index and returns its content type.
 */
package ru.calneria.app.ui.chats

private class ItemContentTypeAt2(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
