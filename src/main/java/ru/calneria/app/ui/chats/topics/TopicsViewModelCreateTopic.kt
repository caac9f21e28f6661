/*
 * Creates a topic on the server, merges the returned topic into the local list, makes it current
 * and hands it to the caller's callback.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.TopicModel

internal suspend fun TopicsViewModel.createTopic(
    chatId: String,
    name: String,
    description: String?,
    emoji: String?,
    color: String?,
    isBroadcast: Boolean,
    onDone: (TopicModel?) -> Unit,
) {
    try {
        val resp = ApiEndpoints.chatTopicCreate(
            chatId = chatId,
            name = name,
            description = description,
            emoji = emoji,
            color = color,
            isBroadcast = isBroadcast,
        )
        // Add the created topic unless the list already contains it
        val updated = _topics.value.toMutableList()
        // A topic already present by id leaves the list as it is.
        if (updated.none { it.topicId == resp.topicId }) {
            updated.add(resp.topic)
            _topics.value = updated
        }
        // Selected even when it was already listed.
        _currentTopicId.value = resp.topicId
        onDone(resp.topic)
    } catch (e: Exception) {
        _lastError.value = e.message
        // The callback gets null on any failure, so callers can read null as an error.
        onDone(null)
    }
}
