/*
 * Immutable record of a pinned message: id, text, sender name and creation time as a string.
 */
package ru.calneria.app.ui.chats

data class PinnedMsg(
    val id: String,
    val text: String,
    val senderName: String,
    val createdAt: String,
)
