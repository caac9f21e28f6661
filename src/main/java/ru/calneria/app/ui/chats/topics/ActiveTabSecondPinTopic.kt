/*
 * Binds one topic to the two-argument pin callback, and invoking it sends that topic with null as
 * the Int.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabSecondPinTopic(
    private val onPin: (ru.calneria.app.data.api.TopicModel, Int?) -> Unit,
    private val topic: ru.calneria.app.data.api.TopicModel
) : Function0<Unit> {
  override fun invoke() {
    onPin(topic, null)
  }
}
