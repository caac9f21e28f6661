package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Участник чата; без user_id декодирование падает.
 */
@Serializable
data class ChatMember(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String = "",
)
