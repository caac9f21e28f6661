/*
 * Draws one chat-picker row by list index. It marks the row disabled or selected from shared
 * state, and a tap toggles the chat id in a shared selection list.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.calneria.app.data.api.ChatItem

class ForwardMessageItemContent(
    private val items: List<ChatItem>,
    private val sourceChatId: String,
    private val selected: SnapshotStateList<String>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val chat = items[index]
        val isSource = chat.id == sourceChatId
        // The source chat is always disabled, and while a send is running every row is disabled.
        val disabled = isSource || sending.value
        val isSelected = selected.contains(chat.id)
        ForwardChatRow(
            chat = chat,
            disabled = disabled,
            isSelected = isSelected,
            onToggle = {
                if (!isSource) {
                    // Reads sending at tap time instead of the captured disabled flag, so a tap
                    // during a send changes nothing.
                    if (!sending.value) {
                        // An id is added only when absent, so each id appears at most once.
                        if (selected.contains(chat.id)) selected.remove(chat.id)
                        else selected.add(chat.id)
                    }
                }
            }
        )
    }
}
