/*
 * Maps a list index to a content type by applying contentType to the topic at that index.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

class ActiveTabItemContentType15(
    private val contentType: (Any) -> Any?,
    private val items: List<TopicModel>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
