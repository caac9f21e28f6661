/*
 * Deletes a topic through the server API and leaves local lists unchanged; failures just store
 * their message as the last error.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun TopicsViewModel.deleteTopic(chatId: String, topicId: String) {
    try {
        ApiEndpoints.chatTopicDelete(chatId, topicId)
    } catch (e: Exception) {
        _lastError.value = e.message
    }
}
