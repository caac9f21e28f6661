/*
 * Decodes a favorites payload in which only ok is required; a missing chat_id or messages field
 * falls back to empty.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val ok: Boolean,
    @SerialName("chat_id") val chatId: String = "",
    val messages: List<MessageItem> = emptyList(),
)
