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
    override fun invoke() {
        // Checked at call time rather than at construction, so later changes to allowSave apply to
        // existing instances.
        if (!allowSave.value) return
        scope.launch {
            // textSize counts characters, not bytes: "привет" gives 6.
            val result = FavoritesRepository.addItem(
                type = "message",
                sourceId = msg.id,
                chatId = chatId,
                senderName = msg.senderId,
                sentAt = msg.sentAt,
                textSize = msg.text.length.toLong(),
            )
            // Runs only after addItem returns, inside the same coroutine.
            handleAddResult(context, result)
        }
    }
}
