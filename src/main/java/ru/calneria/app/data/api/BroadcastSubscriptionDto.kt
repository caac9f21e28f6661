package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Подписка "пересылка source topic → destination topic".
 */
@Serializable
data class BroadcastSubscriptionDto(
    val id: String,
    @SerialName("source_chat_id") val sourceChatId: String,
    @SerialName("source_topic_id") val sourceTopicId: String,
    @SerialName("destination_chat_id") val destinationChatId: String,
    @SerialName("destination_topic_id") val destinationTopicId: String,
    @SerialName("subscribed_by_user_id") val subscribedByUserId: String = "",
    @SerialName("subscribed_at") val subscribedAt: String = "",
    @SerialName("unsubscribed_at") val unsubscribedAt: String? = null,
)
