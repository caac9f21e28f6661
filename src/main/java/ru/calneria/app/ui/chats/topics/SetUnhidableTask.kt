/*
 * Sets or clears one topic's unhidable flag on the server, with failures stored as the model's
 * last error instead of being rethrown.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal class SetUnhidableTask(
    private val chatId: String,
    private val topicId: String,
    private val unhidable: Boolean,
    private val model: TopicsViewModel,
) {
    suspend operator fun invoke() {
        try {
            // Local topic state is not changed here, even on success.
            ApiEndpoints.chatTopicSetUnhidable(chatId, topicId, unhidable)
        } catch (e: Exception) {
            model._lastError.value = e.message
        }
    }
}
