/*
 * Adds a user to a chat through the API and reports the outcome with a toast. On success it closes
 * the add-member sheet via the shared flag, reloads the member list through the supplied callback
 * and names the added user. Any exception is logged and shown as a long toast, and a failed call
 * leaves the sheet open.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints

class AddChatMemberFlow(
    private val chatId: String,
    private val uid: String,
    private val refreshMembers: suspend () -> Unit,
    private val context: Context,
    private val name: String,
    private val showAddMemberSheetState: MutableState<Boolean>,
) {
    suspend fun execute() {
        try {
            Log.d("MGMT-1I1", "addChatMember RPC: chatId=$chatId uid=$uid")
            // Only the API call leaves the caller's dispatcher; the state write, refresh and
            // toasts after it run back on the caller's context.
            withContext(Dispatchers.IO) {
                ApiEndpoints.addChatMember(chatId, uid)
            }
            Log.d("MGMT-1I1", "addChatMember OK: uid=$uid")
            showAddMemberSheetState.value = false
            // Перечитываем список участников после добавления.
            refreshMembers()
            Toast.makeText(
                context,
                "«$name» добавлен в чат",
                Toast.LENGTH_SHORT,
            ).show()
        } catch (e: Exception) {
            Log.w("MGMT-1I1", "addChatMember FAIL: ${e.message}")
            Toast.makeText(
                context,
                "Не удалось добавить: ${e.message}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
