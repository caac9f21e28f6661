/*
 * Binds one topic to onPin, giving a no-argument action that passes that topic with null as the
 * Int? argument.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow8Pin(
    private val onPin: (TopicModel, Int?) -> Unit,
    private val topic: TopicModel,
) : () -> Unit {
    override fun invoke() {
        onPin(topic, null)
    }
}
