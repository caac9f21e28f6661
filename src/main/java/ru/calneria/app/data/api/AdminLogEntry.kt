package ru.calneria.app.data.api

import kotlinx.serialization.json.JsonElement

/** Запись журнала действий админки. */
data class AdminLogEntry(
    val id: String,
    val category: String,
    val action: String,
    val actorUserId: String?,
    val actorName: String?,
    val targetUserId: String?,
    val targetName: String?,
    val targetMessageId: String?,
    val targetTopicId: String?,
    val payload: JsonElement?,
    val createdAt: String,
)
