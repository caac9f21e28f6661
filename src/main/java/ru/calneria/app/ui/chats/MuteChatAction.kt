package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.ApiEndpoints

class MuteChatAction(
    private val chatId: String,
    private val muted: Boolean,
    private val until: String,
    private val context: Context,
    private val isMutedState: MutableState<Boolean>,
) {
    suspend fun execute() {
        try {
            // Local state and the stored muted list change only after the server call succeeds. On
            // failure both keep their old values and a toast shows the error.
            ApiEndpoints.muteChat(chatId, muted, until)
            isMutedState.value = muted
            updateMutedChatsLocal(context, chatId, muted)
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
