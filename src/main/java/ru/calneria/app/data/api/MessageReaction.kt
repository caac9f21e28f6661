package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reaction primitive: emoji, его `display` представление и count.
 */
@Serializable
data class MessageReaction(
    @SerialName("emoji_id") val emojiId: String,
    val display: String,
    val count: Long,
)
