/*
 * Binds one topic to onClose, giving a no-argument action that passes that same topic on each
 * call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow6Close(
    private val onClose: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onClose(topic)
    }
}
