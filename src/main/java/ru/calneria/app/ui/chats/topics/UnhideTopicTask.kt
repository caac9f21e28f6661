/*
 * Unhides one topic on the server, then removes that topic from the locally held hidden list;
 * failures only set the model's last error.
 */
package ru.calneria.app.ui.chats.topics

import ru.calneria.app.data.api.ApiEndpoints

internal class UnhideTopicTask(
    private val chatId: String,
    private val topicId: String,
    private val model: TopicsViewModel,
) {
    suspend operator fun invoke() {
        try {
            // If this call throws, the filter below is skipped, so the hidden list keeps the
            // entry.
            ApiEndpoints.chatTopicUnhide(chatId, topicId)
            // Drop the unhidden entry from the local hidden list right away.
            model._hiddenTopics.value = model._hiddenTopics.value.filter {
                it.topicId != topicId
            }
        } catch (e: Exception) {
            model._lastError.value = e.message
        }
    }
}
