/*
 * Describes one chat-list entry decoded from JSON with snake_case keys, where defaults fill in
 * fields the payload omits.
 */
package ru.calneria.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, so a payload with just an id decodes as a direct, unpinned chat with two
 * members, zero unread, an offline peer and no name or last message.
 */
@Serializable
data class ChatItem(
    val id: String,
    @SerialName("chat_type") val chatType: String = "direct",
    val name: String? = null,
    @SerialName("last_message") val lastMessage: LastMessage? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("member_count") val memberCount: Int = 2,
    @SerialName("peer_id") val peerId: String? = null,
    @SerialName("peer_avatar_id") val peerAvatarId: String? = null,
    @SerialName("peer_online") val peerOnline: Boolean = false,
    @SerialName("peer_last_seen_at") val peerLastSeenAt: String? = null,
    @SerialName("is_pinned") val isPinned: Boolean = false
)
