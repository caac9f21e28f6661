/*
 * Unmutes a user in a chat on the IO dispatcher, shows a short toast naming uname, then awaits
 * refreshModeration. An exception from either the unmute or the refresh produces a long error
 * toast.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun unmuteUserAndRefresh(
    context: Context,
    uname: String,
    refreshModeration: suspend () -> Unit,
    chatId: String,
    uid: String,
) {
    try {
        withContext(Dispatchers.IO) { ApiEndpoints.unmuteUserInChat(chatId, uid) }
        Toast.makeText(context, "«$uname» размьючен", Toast.LENGTH_SHORT).show()
        refreshModeration()
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось размьютить: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
