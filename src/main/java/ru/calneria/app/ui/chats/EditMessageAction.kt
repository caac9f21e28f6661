/*
 * Builds a no-argument callback that starts editing one message by copying its id and current text
 * into Compose state the caller owns.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.MessageItem

internal class EditMessageAction(
    private val msg: MessageItem,
    private val editingMessageId: MutableState<String?>,
    private val inputText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        editingMessageId.value = msg.id
        inputText.value = msg.text
    }
}
