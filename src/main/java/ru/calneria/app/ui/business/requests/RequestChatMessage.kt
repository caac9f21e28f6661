/*
 * Holds one chat message's immutable fields: senderName, replyToId and all three timestamps may be
 * null, and the timestamps are kept as strings.
 */
package ru.calneria.app.ui.business.requests

data class RequestChatMessage(
    val id: String,
    val senderId: String,
    val senderName: String?,
    val text: String,
    val kind: String,
    val replyToId: String?,
    val editedAt: String?,
    val deletedAt: String?,
    val createdAt: String?,
)
