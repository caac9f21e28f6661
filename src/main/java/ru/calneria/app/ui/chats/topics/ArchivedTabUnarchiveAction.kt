/*
 * Binds one topic to the unarchive callback, so calling this no-argument action passes that topic
 * to onUnarchive.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

private class ArchivedTabUnarchiveAction(
    private val onUnarchive: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onUnarchive(topic)
    }
}
