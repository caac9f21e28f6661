package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Range mention в message body: [start..end].
 *
 * mentionType: "user" (default) — упоминание юзера (userId = target).
 *              Для role mention заполняются roleChatId + roleId.
 */
@Serializable
data class MessageMention(
    @SerialName("user_id") val userId: String = "",
    val start: Int,
    val end: Int,
    @SerialName("mention_type") val mentionType: String = "user",
    @SerialName("role_chat_id") val roleChatId: String? = null,
    @SerialName("role_id") val roleId: String? = null,
)
