/*
 * Renders the per-chat typing card as a list item, followed by 16 dp of spacing before the next
 * item.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TypingCardItem(chatId: String) {
    ShowTypingPerChatCard(chatId)
    Spacer(modifier = Modifier.height(16.dp))
}
