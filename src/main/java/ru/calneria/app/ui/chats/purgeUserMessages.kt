/*
 * Purges a member's content in the chat for periodSeconds through the API on the IO dispatcher and
 * shows the returned count in a short toast. Any exception is caught and shown as a long toast
 * with its message, so nothing propagates to the caller.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun purgeUserMessages(
    context: Context,
    chatId: String,
    uid: String,
    periodSeconds: Long
) {
    try {
        // Вызов API, он вернёт количество удалённых сообщений
        val count = withContext(Dispatchers.IO) {
            ApiEndpoints.purgeUserContentInChat(
                chatId = chatId,
                targetUserId = uid,
                periodSeconds = periodSeconds
            )
        }
        // The count is interpolated exactly as the API call returned it.
        Toast.makeText(
            context,
            "Удалено сообщений: $count",
            Toast.LENGTH_SHORT
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Не удалось удалить: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
