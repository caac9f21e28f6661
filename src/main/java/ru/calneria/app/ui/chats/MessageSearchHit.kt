/*
 * Carries one message search result, including the chat it belongs to.
 */
package ru.calneria.app.ui.chats

data class MessageSearchHit(val id: String, val chatId: String, val senderName: String, val text: String, val createdAt: String)
