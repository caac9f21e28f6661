/*
 * Binds one topic to the unhidable toggle callback and forwards each Boolean it receives together
 * with that topic.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabToggleUnhidableTopic(
    private val onToggleUnhidable: (ru.calneria.app.data.api.TopicModel, Boolean) -> Unit,
    private val topic: ru.calneria.app.data.api.TopicModel
) : Function1<Boolean, Unit> {
  override fun invoke(unhidable: Boolean) {
    onToggleUnhidable(topic, unhidable)
  }
}
