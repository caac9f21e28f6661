/*
 * Returns a click handler that, each time it is invoked, launches a coroutine in scope to send one
 * sticker to a chat. On success it shows a toast, calls onSent if present, then calls onDismiss.
 * On failure it shows only the error message.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.launch

import ru.calneria.app.transport.TransportManager

/** Отправка стикера. */
internal fun sendStickerAction(
    scope: kotlinx.coroutines.CoroutineScope,
    chatId: String,
    st: StickerItem,
    replyTo: String?,
    context: Context,
    onSent: (() -> Unit)?,
    onDismiss: () -> Unit,
): () -> Unit = {
    scope.launch {
        try {
            // Sends both the sticker id and its packId. replyTo may be null.
            TransportManager.api.sendStickerMessage(chatId, st.id, st.packId, replyTo)
            Toast.makeText(context, "Стикер отправлен", Toast.LENGTH_SHORT).show()
            onSent?.invoke()
            onDismiss()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
