/*
 * Carries one hidden topic that is decoded from or encoded to JSON.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing emoji, hidden_at or mention_count_since_hide keys decode to their defaults.
 */
@Serializable
data class HiddenTopicEntry(
    @SerialName("topic_id") val topicId: String,
    val name: String,
    val emoji: String? = null,
    @SerialName("hidden_at") val hiddenAt: String = "",
    @SerialName("mention_count_since_hide") val mentionCountSinceHide: Long = 0,
)
