/*
 * Chat-creation reply: an ok flag plus optional chat and error fields.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatResponse(
    val ok: Boolean,
    val chat: ChatItem? = null,
    val error: String? = null,
)
