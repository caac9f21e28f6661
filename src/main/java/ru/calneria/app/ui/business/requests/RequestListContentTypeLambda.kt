package ru.calneria.app.ui.business.requests

/** Тип содержимого элемента списка по его индексу. */
internal class RequestListContentTypeLambda(
    private val contentType: (RequestListItem) -> Any?,
    private val items: List<RequestListItem>,
) : (Int) -> Any? {
    /** @noinspection unused */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
