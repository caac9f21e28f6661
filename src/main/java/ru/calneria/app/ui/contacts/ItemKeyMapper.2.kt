package ru.calneria.app.ui.contacts

internal class ItemKeyMapper(
    private val key: Function1<Any?, Any>,
    private val items: List<FriendRequestItem>
) : Function1<Int, Any> {
    /**
     * Key of the item at index; index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
