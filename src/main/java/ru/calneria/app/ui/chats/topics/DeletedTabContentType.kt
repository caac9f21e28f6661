/*
 * Gives each list index the content type that contentType computes for the topic at that position.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class DeletedTabContentType(private val contentType: (TopicModel) -> Any?, private val items: List<TopicModel>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
