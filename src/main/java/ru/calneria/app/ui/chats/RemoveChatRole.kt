/*
 * Deletes a chat role through deleteChatRole on the IO dispatcher, then refreshes roles and shows
 * a toast naming targetName. Exceptions, including one from refreshRoles, produce a long error
 * toast.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeChatRole(
    refreshRoles: suspend () -> Unit,
    context: Context,
    targetName: String,
    chatId: String,
    targetId: String
) {
    try {
        withContext(Dispatchers.IO) {
            deleteChatRole(chatId, targetId)
        }
        refreshRoles()
        Toast.makeText(context, "Роль «$targetName» удалена", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось удалить: " + e.message, Toast.LENGTH_LONG).show()
    }
}
