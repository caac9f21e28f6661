package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Создание опроса; привязка — к одному из channel/chat/post/message.
 */
@Serializable
data class CreatePollRequest(
    val question: String,
    val answers: List<PollAnswerInput>,
    @SerialName("poll_type") val pollType: String,
    @SerialName("is_anonymous") val isAnonymous: Boolean = false,
    @SerialName("allows_multiple_answers") val allowsMultipleAnswers: Boolean = false,
    @SerialName("allows_revote") val allowsRevote: Boolean = false,
    @SerialName("max_answers") val maxAnswers: Int? = null,
    @SerialName("is_quiz") val isQuiz: Boolean = false,
    @SerialName("channel_id") val channelId: String? = null,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("post_id") val postId: String? = null,
    @SerialName("message_id") val messageId: String? = null,
)
