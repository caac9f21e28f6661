package ru.calneria.app.ui.chats

/**
 * Works like ItemKeyLambda, except the content type it returns may be null.
 */
class ItemContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType.invoke(items.get(index)) }
}
