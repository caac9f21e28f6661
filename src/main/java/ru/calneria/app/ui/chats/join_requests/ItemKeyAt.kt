package ru.calneria.app.ui.chats.join_requests

import ru.calneria.app.data.api.JoinRequestDto

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (JoinRequestDto) -> Any,
    private val items: List<JoinRequestDto>,
) : (Int) -> Any {
    /**
     * index must lie within items; otherwise items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
