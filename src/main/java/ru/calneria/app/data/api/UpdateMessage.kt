/*
 * Chat update message whose snake_case JSON keys map to properties via SerialName.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chat_id has no default, so decoding requires it; any other missing key becomes an empty
 * string.
 */
@Serializable
data class UpdateMessage(
    @SerialName("chat_id") val chatId: String,
    @SerialName("chat_name") val chatName: String = "",
    @SerialName("sender_name") val senderName: String = "",
    val text: String = "",
    @SerialName("sent_at") val sentAt: String = "",
)
