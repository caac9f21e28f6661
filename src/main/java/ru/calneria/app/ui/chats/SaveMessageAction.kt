/*
 * Saves a message to favorites as a "message" item with its id, chat, author and send time, unless
 * the shared allowSave flag is off. The repository call runs in the given scope, and its result is
 * passed with the context to handleAddResult.
 */
package ru.calneria.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.repository.FavoritesRepository

internal class SaveMessageAction(
    private val scope: CoroutineScope,
    private val allowSave: MutableState<Boolean>,
    private val msg: MessageItem,
    private val chatId: String,
    private val context: Context,
) : () -> Unit {
    override operator fun invoke() {
        // The flag is read at invoke time, so when saving is disabled no coroutine is launched at
        // all.
        if (!allowSave.value) return
        scope.launch {
            // bytesEstimate is the text length in UTF-16 chars, so "привет" gives 6.
            handleAddResult(
                context,
                FavoritesRepository.addItem(
                    kind = "message",
                    originalId = msg.id,
                    originalChatId = chatId,
                    originalAuthorId = msg.senderId,
                    originalSentAt = msg.sentAt,
                    bytesEstimate = msg.text.length.toLong(),
                ),
            )
        }
    }
}
