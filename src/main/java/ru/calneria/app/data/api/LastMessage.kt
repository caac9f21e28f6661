package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Последнее сообщение диалога в списке чатов.
 */
@Serializable
data class LastMessage(
    val text: String = "",
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("sent_at") val sentAt: String = "",
)
