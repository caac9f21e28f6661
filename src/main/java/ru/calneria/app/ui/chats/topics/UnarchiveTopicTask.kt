/*
 * Asks the server to unarchive one topic; on failure the exception message becomes the model's
 * last error, and no local state changes.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal class UnarchiveTopicTask(
    private val chatId: String,
    private val topicId: String,
    private val model: TopicsViewModel,
) {
    suspend operator fun invoke() {
        try {
            ApiEndpoints.chatTopicUnarchive(chatId, topicId)
        } catch (e: Exception) {
            model._lastError.value = e.message
        }
    }
}
