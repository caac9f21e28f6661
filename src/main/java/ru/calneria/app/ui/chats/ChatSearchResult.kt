package ru.calneria.app.ui.chats

/** Найденное сообщение при поиске внутри чата. */
data class ChatSearchResult(
    val id: String,
    val text: String,
    val senderName: String,
    val createdAt: String,
)
