/*
 * Deletes a chat on the server and, only if that call returns without throwing, removes it from
 * the view model's list. Any exception shows its message in a toast instead.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.transport.TransportManager

internal suspend fun deleteChat(
    chat: ChatItem,
    viewModel: ChatListViewModel,
    context: Context
) {
    try {
        val api = TransportManager.api
        api.deleteChat(chat.id)
        viewModel.removeChat(chat.id)
        Toast.makeText(context, "Чат удалён", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
