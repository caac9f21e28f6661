/*
 * Mutes or unmutes a chat on the server and mirrors the result locally. MuteChatAction serves a
 * single chat and also sends an until value, while MuteChatListAction is a click handler for the
 * chat list that flips the current flag. Both change local state only after the API call returns
 * and persist the id set through updateMutedChatsLocal. An API failure leaves local state
 * untouched and shows a short toast.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem

class MuteChatAction(
    private val chatId: String,
    private val muted: Boolean,
    private val until: String,
    private val context: Context,
    private val isMutedState: MutableState<Boolean>,
) {
    suspend fun execute() {
        try {
            ApiEndpoints.muteChat(chatId, muted, until)
            isMutedState.value = muted
            updateMutedChatsLocal(context, chatId, muted)
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Переключатель звука из списка чатов. */
internal class MuteChatListAction(
    private val chatMuted:    Boolean,
    private val scope:        kotlinx.coroutines.CoroutineScope,
    private val chat:         ChatItem,
    private val context:      Context,
    private val mutedChatIds: MutableState<Set<String>>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // The target is the opposite of chatMuted as captured when this action was built, e.g.
            // false becomes true.
            val newMuted = !chatMuted
            try {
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

/**
 * Заглушённые чаты хранятся локально в том же виде, в каком их читает PollingService
 * ("calneria_muted_chats" / "muted_ids").
 */
internal fun updateMutedChatsLocal(context: Context, chatId: String, muted: Boolean) {
    val prefs = context.getSharedPreferences("calneria_muted_chats", Context.MODE_PRIVATE)
    val ids = mutedChatIdsLocal(context)
    // Read, modify, write: chatId is added to or removed from the copied set, a duplicate add or
    // an absent remove leaves it unchanged, and apply() writes it back asynchronously.
    prefs.edit().putStringSet("muted_ids", if (muted) ids + chatId else ids - chatId).apply()
}

/**
 * toSet makes a copy, since the set returned by getStringSet must not be modified; a missing key
 * yields an empty set.
 */
internal fun mutedChatIdsLocal(context: Context): Set<String> =
    context.getSharedPreferences("calneria_muted_chats", Context.MODE_PRIVATE)
        .getStringSet("muted_ids", emptySet()).orEmpty().toSet()
