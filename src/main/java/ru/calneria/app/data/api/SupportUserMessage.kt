/*
 * Holds one support chat message decoded by kotlinx.serialization, which maps the snake_case JSON
 * keys to properties.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only createdAt has a default, so a payload without created_at still decodes to null.
 */
@Serializable
data class SupportUserMessage(
    val id: String,
    @SerialName("sender_role") val senderRole: String,
    @SerialName("sender_id") val senderId: String,
    val body: String,
    @SerialName("created_at") val createdAt: String? = null,
)
