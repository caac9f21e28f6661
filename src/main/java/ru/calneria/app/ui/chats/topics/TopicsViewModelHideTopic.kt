package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

/**
 * Hide a topic, then reload the hidden-topics list and clear the current
 * topic if it was the one hidden.
 */
internal suspend fun TopicsViewModel.hideTopic(chatId: String, topicId: String) {
    try {
        // If hiding fails, the reload and the selection reset are both skipped.
        ApiEndpoints.chatTopicHide(chatId, topicId)
        // Replaced with the server's list rather than appended locally.
        _hiddenTopics.value = ApiEndpoints.chatUserHiddenTopicsList(chatId)
        if (_currentTopicId.value == topicId) _currentTopicId.value = null
    } catch (e: Exception) {
        _lastError.value = e.message
    }
}
