/*
 * Binds one topic to the pin callback, and invoking it passes that topic with null for the Int
 * argument.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabPinTopic(
    private val onPin: (ru.calneria.app.data.api.TopicModel, Int?) -> Unit,
    private val topic: ru.calneria.app.data.api.TopicModel
) : Function0<Unit> {
  override fun invoke() {
    onPin(topic, null)
  }
}
