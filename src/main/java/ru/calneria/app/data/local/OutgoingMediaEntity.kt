package ru.calneria.app.data.local

// Очередь исходящих медиа: путь к файлу, подпись и цель отправки.
// Сами байты медиа здесь не хранятся, только путь к файлу.
data class OutgoingMediaEntity(
    val id: String,
    val chatId: String,
    val filePath: String,
    val fileName: String,
    val mimeType: String,
    val caption: String? = null,
    val mediaGroupId: String? = null,    // общий id частей одной группы медиа
    val queuedAt: Long
)
