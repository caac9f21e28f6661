/*
 * Draws one chat search row: the hit at the given index supplies ChatNameText and ChatTypeText to
 * a ListItem, and a click forwards that hit to onChatClick.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Lambda class for item content
class ChatItemContent(
    private val items: List<ChatSearchHit>,
    private val onChatClick: (ChatSearchHit) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws.
        val hit = items[index]
        // The click action is remembered per onChatClick and hit pair, so recomposition reuses one
        // instance until either changes.
        ListItem(
            headlineContent = ChatNameText(hit),
            supportingContent = ChatTypeText(hit),
            modifier = Modifier.clickable(onClick = remember(onChatClick, hit) { ChatClickAction(onChatClick, hit) })
        )
        HorizontalDivider()
    }
}
