/*
 * Asks the server to reorder a chat's pinned topics; any exception is caught and its message
 * stored as the model's last error.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal class ReorderPinnedTask(
    private val chatId: String,
    private val orderedIds: List<String>,
    private val model: TopicsViewModel,
) {
    suspend operator fun invoke() {
        try {
            ApiEndpoints.chatTopicReorderPinned(chatId, orderedIds)
        } catch (e: Exception) {
            // An exception without a message sets the last error to null.
            model._lastError.value = e.message
        }
    }
}
