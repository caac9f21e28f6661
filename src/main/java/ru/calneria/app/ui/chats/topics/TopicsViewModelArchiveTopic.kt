/*
 * Archives a topic through the server API without touching local topic lists; on failure only the
 * exception message is recorded as the last error.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun TopicsViewModel.archiveTopic(chatId: String, topicId: String) {
    try {
        ApiEndpoints.chatTopicArchive(chatId, topicId)
    } catch (e: Exception) {
        _lastError.value = e.message
    }
}
