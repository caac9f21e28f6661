/*
 * Maps a list index to the key of the topic at that position, using the given key function; an
 * index outside items throws.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class ActiveTabItemsDefault10(
    private val key: (TopicModel) -> Any,
    private val items: List<TopicModel>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
