/*
 * Flips a message's pin state on the server, then toasts and notifies the caller; any failure
 * toasts the error text instead.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.transport.TransportManager

suspend fun togglePin(chatId: String, msg: MessageItem, context: Context, onPinChanged: () -> Unit) {
    try {
        val api = TransportManager.api
        api.togglePinMessage(chatId, msg.id, !msg.isPinned)
        // msg still holds the old state here, so a message that was pinned reports unpinned.
        Toast.makeText(context, if (msg.isPinned) "Сообщение откреплено" else "Сообщение закреплено", Toast.LENGTH_SHORT).show()
        onPinChanged()
    } catch (e: Exception) { Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
}
