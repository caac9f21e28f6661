/*
 * Removes member target from chatId on the IO dispatcher, then refreshes members and shows a short
 * toast naming tname. Any exception, including one from the refresh, shows a long error toast
 * instead.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

suspend fun removeChatMember(
    refreshMembers: suspend () -> Unit,
    context: Context,
    tname: String,
    chatId: String,
    target: String
) {
    try {
        withContext(Dispatchers.IO) {
            ApiEndpoints.chatMemberRemove(chatId, target)
        }
        // This is skipped when removal throws, so the member list is not reloaded.
        refreshMembers()
        Toast.makeText(context, "«$tname» удалён из чата", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось удалить: " + e.message, Toast.LENGTH_LONG).show()
    }
}
