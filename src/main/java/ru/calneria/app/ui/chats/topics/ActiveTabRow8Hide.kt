/*
 * Binds one topic to onHide, giving a no-argument action that forwards that topic on every call.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8Hide(
    private val onHide: (TopicModel) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onHide(topic)
    }
}
