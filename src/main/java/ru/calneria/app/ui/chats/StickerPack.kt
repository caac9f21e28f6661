/*
 * Immutable sticker pack record with id, name and an optional author.
 */
package ru.calneria.app.ui.chats

internal data class StickerPack(
    val id: String,
    val name: String,
    val author: String?,
)
