/*
 * Holds one poll as decoded from snake_case JSON by kotlinx.serialization, with its options, vote
 * totals and the current user's own votes.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, creator_id, question or poll_type is missing; every other key may be
 * absent and then takes the default shown, such as false, zero, an empty list or null.
 */
@Serializable
data class PollState(
    val id: String,
    @SerialName("creator_id")
    val creatorId: String,
    @SerialName("channel_id")
    val channelId: String? = null,
    @SerialName("chat_id")
    val chatId: String? = null,
    @SerialName("post_id")
    val postId: String? = null,
    @SerialName("message_id")
    val messageId: String? = null,
    val question: String,
    @SerialName("poll_type")
    val pollType: String,
    @SerialName("is_anonymous")
    val isAnonymous: Boolean = false,
    @SerialName("allows_revote")
    val allowsRevote: Boolean = false,
    @SerialName("max_choices")
    val maxChoices: Int = 0,
    @SerialName("close_date")
    val closeDate: String? = null,
    @SerialName("is_closed")
    val isClosed: Boolean = false,
    @SerialName("created_at")
    val createdAt: String = "",
    val options: List<PollOption> = emptyList(),
    @SerialName("total_voters")
    val totalVoters: Long = 0,
    @SerialName("my_votes")
    val myVotes: List<String> = emptyList(),
)
