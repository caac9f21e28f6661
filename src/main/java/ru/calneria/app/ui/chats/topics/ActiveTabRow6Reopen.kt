/*
 * Binds one topic to onReopen, giving a no-argument action that passes that same topic on each
 * call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow6Reopen(
    private val onReopen: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onReopen(topic)
    }
}
