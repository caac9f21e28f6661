/*
 * Describes one media file; its fileId is what byte downloads are requested by.
 */
package ru.calneria.app.ui.chats

data class MediaItem(
    val id: String,
    val fileId: String,
    val fileName: String,
    val senderName: String,
    val createdAt: String,
    val url: String = "",
)
