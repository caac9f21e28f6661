/*
 * Decodes one chat join request. request_id and user_id are required, and every other field has a
 * default, so sparse server replies still decode.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Заявка на вступление в чат; chat_user несёт username заявителя.
 */
@Serializable
data class JoinRequestDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("chat_user") val chatUser: ChatUser = ChatUser(),
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val message: String? = null,
    @SerialName("restore_link_sent_at") val restoreLinkSentAt: String? = null,
) {
    /**
     * Decoded from chat_user. When that object or its username is absent, username is null.
     */
    @Serializable
    data class ChatUser(val username: String? = null)
}
