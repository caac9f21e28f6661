package ru.calneria.app.ui.chats

/**
 * Turns an item key selector into an index lookup. An out-of-range index throws.
 */
class ItemKeyLambda(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any { return key.invoke(items.get(index)) }
}
