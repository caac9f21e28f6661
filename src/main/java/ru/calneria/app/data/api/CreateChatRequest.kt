/*
 * Request body for creating a chat; only type is required, while user_id, name and member_ids
 * default to null.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateChatRequest(
    val type: String,
    @SerialName("user_id") val userId: String? = null,
    val name: String? = null,
    @SerialName("member_ids") val memberIds: List<String>? = null,
)
