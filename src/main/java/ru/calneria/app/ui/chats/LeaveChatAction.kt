/*
 * Leaves a group chat through the API, then shows a toast, refreshes the chat list and navigates
 * back; on failure it shows an error toast instead and does not navigate.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

suspend fun leaveChat(context: Context, onBack: () -> Unit, chatId: String) {
    try {
        // Only the network call runs on the IO dispatcher; the toasts and onBack run in the
        // caller's context.
        withContext(Dispatchers.IO) {
            ApiEndpoints.leaveGroupChat(chatId)
        }
        Toast.makeText(context, "Вы покинули чат", Toast.LENGTH_SHORT).show()
        // The list reloads once it is shown again, without the chat left.
        ChatListViewModel.triggerRefresh()
        onBack()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val msg = e.message ?: ""
        val errorText = if (msg.contains("OWNER_CANNOT_LEAVE_DIRECTLY")) {
            "Владелец не может просто выйти — нужна передача владения"
        } else {
            "Не удалось покинуть: $msg"
        }
        Toast.makeText(context, errorText, Toast.LENGTH_LONG).show()
    }
}
