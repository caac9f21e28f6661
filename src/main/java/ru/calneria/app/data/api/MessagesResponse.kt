/*
 * Serializable reply with an ok flag and messages, which default to an empty list when absent.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val ok: Boolean,
    val messages: List<MessageItem> = emptyList(),
)
