package ru.calneria.app.ui.contacts

internal class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<FriendRequestItem>
) : Function1<Int, Any?> {
    /**
     * Content type of the item at index; a null from contentType is returned as is.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
