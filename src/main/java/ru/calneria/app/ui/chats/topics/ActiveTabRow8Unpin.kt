/*
 * Binds one topic to onUnpin, giving a no-argument action that passes that same topic on each
 * call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8Unpin(
    private val onUnpin: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onUnpin(topic)
    }
}
