/*
 * Maps a list index to the content type of the topic at that position, which may be null; an index
 * outside items throws.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class ActiveTabItemsDefault11(
    private val contentType: (TopicModel) -> Any?,
    private val items: List<TopicModel>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
