/*
 * Binds one topic to onToggleUnhidable, giving a one-Boolean action that forwards the flag it
 * receives together with that topic.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.TopicModel

internal class ActiveTabRow6ToggleUnhidable(
    private val onToggleUnhidable: (TopicModel, Boolean) -> Unit,
    private val topic: TopicModel,
) : (Boolean) -> Unit {
    override fun invoke(unhidable: Boolean) {
        onToggleUnhidable(topic, unhidable)
    }
}
