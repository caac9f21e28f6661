/*
 * Maps one chat participant's snake_case JSON keys onto properties; only user_id is required, and
 * the rest default to null or false when missing.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatParticipantInfo(
    @SerialName("user_id") val userId: String,
    @SerialName("joined_at") val joinedAt: String? = null,
    @SerialName("is_owner") val isOwner: Boolean = false,
    @SerialName("per_chat_nickname") val perChatNickname: String? = null,
    @SerialName("global_name") val globalName: String? = null,
)
