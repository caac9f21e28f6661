/*
 * Turns a per-topic key function into an index-based one by looking up items at the index.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class ActiveTabItemsKey(
    private val key: (TopicModel) -> Any,
    private val items: List<TopicModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
