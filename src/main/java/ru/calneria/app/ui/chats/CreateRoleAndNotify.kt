/*
 * Creates a chat role on the IO dispatcher, then closes the create sheet, refreshes roles and
 * shows a short toast naming the role. An exception from any of these steps shows a long toast
 * with its message instead.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createRoleAndNotify(
    refreshRoles: suspend () -> Unit,
    context: Context,
    name: String,
    chatId: String,
    color: String,
    emoji: String,
    title: String,
    showCreateRoleSheet: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            createChatRole(chatId, name, color, emoji, title)
        }
        // This runs only after creation succeeds, so a failed request leaves the sheet open.
        showCreateRoleSheet.value = false
        refreshRoles()
        Toast.makeText(context, "Роль «$name» создана", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Не удалось создать: " + e.message, Toast.LENGTH_LONG).show()
    }
}
