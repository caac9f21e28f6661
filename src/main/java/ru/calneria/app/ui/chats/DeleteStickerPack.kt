/*
 * Deletes a sticker pack on the server, then clears the delete target and reloads myPacks through
 * the loading state.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.calneria.app.transport.TransportManager

internal suspend fun deleteStickerPack(del: StickerPack, context: Context, deleteTarget: MutableState<StickerPack?>, loading: MutableState<Boolean>, myPacks: MutableState<List<StickerPack>>) {
    try {
        TransportManager.api.deleteStickerPack(del.id)
        // Reached only if the delete call does not throw. On an exception the target is not
        // cleared, the list is not reloaded, and only a toast appears.
        setStickerPackManagerDeleteTarget(deleteTarget, null)
        stickerPackManagerReload(loading, myPacks)
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
