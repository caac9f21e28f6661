package ru.calneria.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// Очередь исходящих медиа: путь к файлу, подпись и цель отправки.
// Сами байты медиа здесь не хранятся, только путь к файлу.
@Entity(tableName = "outgoing_media")
data class OutgoingMediaEntity(
    @PrimaryKey val id: String,
    val chatId: String,
    val filePath: String,
    val fileName: String,
    val mimeType: String,
    val caption: String? = null,
    val mediaGroupId: String? = null,    // общий id частей одной группы медиа
    val replyTo: String? = null,         // id сообщения, в ответ на которое шлётся
    @ColumnInfo(name = "sentAt") val queuedAt: Long
)
