/*
 * Turns a list index into the key that key computes for the topic at that index.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class DeletedTabKey(private val key: (TopicModel) -> Any, private val items: List<TopicModel>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
