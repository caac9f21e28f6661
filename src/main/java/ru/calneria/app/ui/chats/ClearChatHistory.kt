package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.transport.TransportManager

internal suspend fun clearChatHistory(
    chat: ChatItem,
    context: Context
) {
    // Any failure, including getting the API, ends in an error toast and is not rethrown.
    try {
        val api = TransportManager.api
        api.clearChatHistory(chat.id, "self")
        // The server sends no event for it, so the list reloads its rows (last message) itself.
        ChatListViewModel.triggerRefresh()
        Toast.makeText(context, "История очищена", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
