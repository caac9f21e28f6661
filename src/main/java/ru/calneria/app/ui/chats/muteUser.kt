/*
 * Mutes a chat member for durationSeconds through the API on the IO dispatcher, confirms with a
 * short toast, then awaits the caller's moderation refresh.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun muteUser(
    context: Context,
    uname: String,
    refreshModeration: suspend () -> Unit,
    chatId: String,
    uid: String,
    durationSeconds: Long
) {
    try {
        withContext(Dispatchers.IO) {
            ApiEndpoints.muteUserInChat(
                chatId = chatId,
                targetUserId = uid,
                durationSeconds = durationSeconds
            )
        }
        Toast.makeText(
            context,
            "«$uname» замьючен",
            Toast.LENGTH_SHORT
        ).show()
        // An exception thrown by the refresh also lands in the catch below, so a completed mute
        // can still be reported as failed.
        refreshModeration()
    } catch (e: Exception) {
        Toast.makeText(
            context,
            "Не удалось замьютить: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
