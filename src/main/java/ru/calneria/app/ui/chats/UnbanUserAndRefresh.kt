/*
 * Unbans a user in a chat on the IO dispatcher, shows a short toast naming uname, then awaits
 * refreshModeration. An exception from either the unban or the refresh produces a long error
 * toast.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun unbanUserAndRefresh(
    context: Context,
    uname: String,
    refreshModeration: suspend () -> Unit,
    chatId: String,
    uid: String,
) {
    try {
        withContext(Dispatchers.IO) { ApiEndpoints.unbanUserInChat(chatId, uid) }
        Toast.makeText(context, "«$uname» разбанен", Toast.LENGTH_SHORT).show()
        refreshModeration()
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось разбанить: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
