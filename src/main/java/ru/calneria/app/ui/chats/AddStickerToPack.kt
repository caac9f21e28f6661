/*
 * Asks the server to add one sticker to the given pack and reports the outcome in a toast. The add
 * target is cleared only after the call succeeds, so a failed call leaves it set.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.calneria.app.transport.TransportManager

internal suspend fun addStickerToPack(add: StickerPack, context: Context, addStickerFileId: MutableState<String>, addStickerEmoji: MutableState<String>, addStickerTarget: MutableState<StickerPack?>) {
    try {
        // The file id is trimmed. A blank emoji such as "  " is sent as null rather than as an
        // empty string.
        TransportManager.api.addStickerToPack(add.id, stickerPackManagerFileId(addStickerFileId).trim(), stickerPackManagerEmoji(addStickerEmoji).ifBlank { null })
        Toast.makeText(context, "Стикер добавлен", Toast.LENGTH_SHORT).show()
        setStickerPackManagerAddTarget(addStickerTarget, null)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
