/*
 * Turns a per-topic content-type function into an index-based one by reading items at that index.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class ActiveTabItemsContentType(
    private val contentType: (TopicModel) -> Any?,
    private val items: List<TopicModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
