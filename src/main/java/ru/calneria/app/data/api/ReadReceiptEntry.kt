/*
 * One reader's read-receipt entry, mapped from snake_case JSON keys.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * userId and readAt must be present; absent names decode as null.
 */
@Serializable
data class ReadReceiptEntry(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("per_chat_nickname") val perChatNickname: String? = null,
    @SerialName("read_at") val readAt: String,
)
