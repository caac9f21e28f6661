package ru.calneria.app.data.api

/**
 * Топик чата. Собирается вручную в ApiEndpoints.parseTopic; отсутствующие флаги — false.
 */
data class TopicModel(
    val chatId: String,
    val topicId: String,
    val name: String,
    val description: String? = null,
    val emoji: String? = null,
    val color: String? = null,
    val state: String = "active",
    val isPinned: Boolean = false,
    val pinOrder: Int? = null,
    val isSystem: Boolean = false,
    val isBroadcast: Boolean = false,
    val isUnhidable: Boolean = false,
    val createdAt: String = "",
    val lastActivityAt: String? = null,
    val archivedAt: String? = null,
)
