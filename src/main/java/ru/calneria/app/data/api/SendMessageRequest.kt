/*
 * Serializable chat-message body keyed chat_id, text and reply_to; callers may leave out replyTo,
 * which defaults to null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    @SerialName("chat_id") val chatId: String,
    val text: String,
    @SerialName("reply_to") val replyTo: String? = null,
)
