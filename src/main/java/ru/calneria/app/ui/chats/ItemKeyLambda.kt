package ru.calneria.app.ui.chats

/** Ключ элемента списка по индексу для [LazyListScope.items]. */
internal class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, or it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
