/*
 * Turns a list index into an item key by applying key to that topic.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

class ActiveTabItemKey14(
    private val key: (Any) -> Any,
    private val items: List<TopicModel>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
