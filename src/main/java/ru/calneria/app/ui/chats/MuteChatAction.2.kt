package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem

internal class MuteChatAction(
    private val chatMuted:    Boolean,
    private val scope:        kotlinx.coroutines.CoroutineScope,
    private val chat:         ChatItem,
    private val context:      Context,
    private val mutedChatIds: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // The target state is the inverse of the flag captured at construction; mutedChatIds
            // is not re-read to decide it.
            val newMuted = !chatMuted
            try {
                // Local storage and the in-memory set change only after this call returns; if it
                // throws, both stay unchanged and a toast shows the error.
                ApiEndpoints.muteChat(chat.id, newMuted)
                updateMutedChatsLocal(context, chat.id, newMuted)
                mutedChatIds.value = if (newMuted)
                    mutedChatIds.value + chat.id
                else
                    mutedChatIds.value - chat.id
            } catch (e: Exception) {
                android.widget.Toast.makeText(
                    context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
