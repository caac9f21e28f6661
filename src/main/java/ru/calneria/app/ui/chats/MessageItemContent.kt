/*
 * Draws one message search row: the hit at the given index supplies MessageTextText as the
 * headline and MessageSenderText as the supporting text, and a click forwards that hit to
 * onMessageClick, with a divider after the row.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

// Lambda class for message item content
class MessageItemContent(
    private val items: List<MessageSearchHit>,
    private val onMessageClick: (MessageSearchHit) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val hit = items[index]
        // remember is keyed on onMessageClick and hit, so one click action is reused across
        // recompositions until either changes.
        ListItem(
            headlineContent = MessageTextText(hit),
            supportingContent = MessageSenderText(hit),
            modifier = Modifier.clickable(onClick = remember(onMessageClick, hit) { MessageClickAction(onMessageClick, hit) })
        )
        HorizontalDivider()
    }
}
