/*
 * Holds one chat message in the shape a JSON payload gives it, decoded with kotlinx.serialization
 * into an immutable data class. Snake_case keys are mapped to camelCase properties by SerialName,
 * and keys without it, such as text, media or mentions, must match the property name as written.
 * The system payload stays a raw JsonElement, so its structure is left for callers to read
 * according to systemEventType.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id lacks a default, so a payload without it fails to decode, while every other absent key
 * takes the value given here. For example, {"id":"m1"} yields messageType "text", readByCount 0,
 * isMine false, mentions empty and all nullable fields null.
 */
@Serializable
data class MessageItem(
    val id: String,
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_name") val senderName: String = "",
    val text: String = "",
    @SerialName("message_type") val messageType: String = "text",
    val media: MediaInfo? = null,
    val voice: VoiceInfo? = null,
    // Видео-кружок; null, если его нет.
    val circle: CircleInfo? = null,
    @SerialName("sent_at") val sentAt: String = "",
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("media_group_id") val mediaGroupId: String? = null,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("forwarded_from") val forwardedFrom: String? = null,
    @SerialName("forwarded_from_name") val forwardedFromName: String? = null,
    val reactions: List<MessageReaction>? = null,
    @SerialName("my_reactions") val myReactions: List<String>? = null,
    @SerialName("link_preview") val linkPreview: LinkPreview? = null,
    @SerialName("reply_to") val replyTo: String? = null,
    @SerialName("reply_to_text") val replyToText: String? = null,
    @SerialName("reply_to_author") val replyToAuthor: String? = null,
    @SerialName("read_at") val readAt: String? = null,
    // @-упоминания. Default [], если поле не пришло.
    val mentions: List<MessageMention> = emptyList(),
    // Системное событие треда. Default false (обычное сообщение).
    @SerialName("is_system") val isSystem: Boolean = false,
    @SerialName("system_event_type") val systemEventType: String? = null,
    @SerialName("system_payload") val systemPayload: JsonElement? = null,

    // Глобальное имя отправителя и его никнейм в этом чате.
    @SerialName("sender_global_name") val senderGlobalName: String? = null,
    @SerialName("sender_per_chat_nickname") val senderPerChatNickname: String? = null,
    @SerialName("read_by_count") val readByCount: Int = 0,

    @SerialName("topic_id") val topicId: String? = null,
    // Метаданные broadcast-публикации.
    @SerialName("broadcast_published_at") val broadcastPublishedAt: String? = null,
    @SerialName("broadcast_source_message_id") val broadcastSourceMessageId: String? = null,
)
