package ru.calneria.app.ui.chats

/** Тип содержимого элемента списка по индексу для [LazyListScope.items]. */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
