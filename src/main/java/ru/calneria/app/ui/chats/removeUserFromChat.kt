/*
 * Optionally purges a member's content, then kicks or bans them through the API on the IO
 * dispatcher. It confirms with a short toast and awaits the caller's member refresh. A failure
 * after the purge skips the refresh and shows one long toast.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun removeUserFromChat(
    context: Context,
    uname: String,
    uid: String,
    chatId: String,
    purgePeriodSeconds: Long,
    mode: String, // "kick" или "ban"
    refreshMembers: suspend () -> Unit
) {
    try {
        // 1. При необходимости чистим сообщения; ошибка здесь не прерывает действие
        if (purgePeriodSeconds > 0L) {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.purgeUserContentInChat(
                        chatId = chatId,
                        targetUserId = uid,
                        periodSeconds = purgePeriodSeconds
                    )
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Сообщения удалить не удалось: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // 2. Само действие над пользователем
        withContext(Dispatchers.IO) {
            // Any mode other than exactly "ban" falls through to a kick.
            if (mode == "ban") {
                ApiEndpoints.banUserInChat(
                    chatId = chatId,
                    targetUserId = uid
                )
            } else {
                ApiEndpoints.kickUserInChat(
                    chatId = chatId,
                    targetUserId = uid
                )
            }
        }

        // This repeats the same test, so the toast names the action that was actually called.
        val msg = if (mode == "ban") "«$uname» забанен" else "«$uname» кикнут"
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

        refreshMembers()
    } catch (e: Exception) {
        // If both the purge and the removal fail, the user sees two long toasts.
        Toast.makeText(
            context,
            "Не удалось выполнить: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
