/*
 * Sends a topic update for a chat through ApiEndpoints.chatTopicUpdate; any exception is caught
 * and its message stored in _lastError.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal suspend inline fun TopicsViewModel.updateTopic1(chatId: String, topicId: String, name: String, description: String, emoji: String, color: String) {
        try {
            ApiEndpoints.chatTopicUpdate(chatId, topicId, name, description, emoji, color)
        } catch (e: Exception) { _lastError.value = e.message }
}
