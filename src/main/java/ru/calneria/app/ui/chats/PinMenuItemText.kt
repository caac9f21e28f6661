/*
 * Composable label for the pin entry: unpin text when the chat is pinned, pin text otherwise.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.calneria.app.data.api.ChatItem

class PinMenuItemText(private val chat: ChatItem) {
    @Composable
    operator fun invoke() {
        Text(text = if (chat.isPinned) "Открепить" else "Закрепить")
    }
}
