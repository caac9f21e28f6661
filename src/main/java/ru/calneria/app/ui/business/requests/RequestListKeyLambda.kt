package ru.calneria.app.ui.business.requests

/** Ключ элемента списка по его индексу. */
internal class RequestListKeyLambda(
    private val key: (RequestListItem) -> Any,
    private val items: List<RequestListItem>,
) : (Int) -> Any {
    /** @noinspection unused */
    override fun invoke(index: Int): Any = key(items[index])
}
