/*
 * Binds one topic to onSubscribeBroadcast, giving a no-argument action that passes that same topic
 * on each call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8SubscribeBroadcast(
    private val onSubscribeBroadcast: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onSubscribeBroadcast(topic)
    }
}
