/*
 * Reopens a topic through the server API; on failure the exception message, possibly null,
 * replaces the shared last error.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun TopicsViewModel.reopenTopic(chatId: String, topicId: String) {
    try {
        ApiEndpoints.chatTopicReopen(chatId, topicId)
    } catch (e: Exception) {
        _lastError.value = e.message
    }
}
