/*
 * Chats table row keyed by chat id, caching the newest message summary, the unread count and the
 * member count.
 */
package ru.calneria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chats")
data class ChatEntity(
    @PrimaryKey val id: String,
    val name: String,
    val chatType: String = "direct",
    val lastMessageText: String? = null,
    val lastMessageSender: String? = null,
    val lastMessageTime: String? = null,
    val unreadCount: Int = 0,
    val memberCount: Int = 2
)
