package ru.calneria.app.ui.chats.join_requests

import ru.calneria.app.data.api.JoinRequestDto

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: (JoinRequestDto) -> Any?,
    private val items: List<JoinRequestDto>,
) : (Int) -> Any? {
    /**
     * Same bounds rule as ItemKeyAt; a null result means no specific type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
