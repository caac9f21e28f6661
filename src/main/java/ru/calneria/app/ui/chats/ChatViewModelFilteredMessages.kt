package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem
import kotlin.text.startsWith

internal fun filteredMessages(
    all: List<MessageItem>,
    topic: String?
): List<MessageItem> {
    return if (topic == null) {
        // Main chat view: messages без topic'а, плюс queued-*.
        all.filter {
            // Ids starting with "queued-" appear in every view, the main one and each topic,
            // regardless of topicId.
            it.topicId == null ||
                it.id.startsWith("queued-")
        }
    } else {
        // Tab view: вкладка соответствует своему topicId. Queued-* прыгают
        // на все вкладки.
        all.filter { it.topicId == topic || it.id.startsWith("queued-") }
    }
}
