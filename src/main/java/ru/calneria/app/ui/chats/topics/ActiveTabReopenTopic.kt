/*
 * Binds one topic to the reopen callback, so invoking this no-argument action passes that topic
 * on.
 */
package ru.calneria.app.ui.chats.topics

internal class ActiveTabReopenTopic(
    private val onReopen: (ru.calneria.app.data.api.TopicModel) -> Unit,
    private val topic: ru.calneria.app.data.api.TopicModel
) : Function0<Unit> {
  override fun invoke() {
    onReopen(topic)
  }
}
