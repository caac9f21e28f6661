/*
 * Binds one topic to onAskDelete, giving a no-argument action that passes that same topic on each
 * call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8AskDelete(
    private val onAskDelete: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onAskDelete(topic)
    }
}
