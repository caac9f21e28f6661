/*
 * Cached message keyed by its id and tied to a chat only through the chatId column.
 */
package ru.calneria.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val senderId: String = "",
    val senderName: String = "",
    val text: String,
    val sentAt: String = "",
    val isMine: Boolean = false
)
