/*
 * Immutable sticker entry tying its id to a pack, optional emoji and file.
 */
package ru.calneria.app.ui.chats

internal data class StickerItem(
    val id: String,
    val packId: String,
    val emoji: String?,
    val fileId: String,
)
