/*
 * Unblocks a message's sender on the server and drops them from the local blocked set, toasting
 * the outcome.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.transport.TransportManager

suspend fun unblockSender(msg: MessageItem, context: Context) {
    try {
        withContext(Dispatchers.IO) { TransportManager.api.unblockUser(msg.senderId) }
        // Removed only after the server call succeeds, so a failure leaves the local set
        // unchanged.
        TransportManager.blockedSet.remove(msg.senderId)
        Toast.makeText(context, "Пользователь разблокирован", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
}
