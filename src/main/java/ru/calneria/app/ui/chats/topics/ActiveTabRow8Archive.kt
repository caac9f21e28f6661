/*
 * Binds one topic to onArchive, giving a no-argument action that passes that same topic on each
 * call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8Archive(
    private val onArchive: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onArchive(topic)
    }
}
