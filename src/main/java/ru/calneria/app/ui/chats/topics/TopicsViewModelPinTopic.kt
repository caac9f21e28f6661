/*
 * Pins a topic through the server API, passing pinOrder on as given, null included; failures only
 * set the last error message.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun TopicsViewModel.pinTopic(chatId: String, topicId: String, pinOrder: Int?) {
    try {
        ApiEndpoints.chatTopicPin(chatId, topicId, pinOrder)
    } catch (e: Exception) {
        _lastError.value = e.message
    }
}
