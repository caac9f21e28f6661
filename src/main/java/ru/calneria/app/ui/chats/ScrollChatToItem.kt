/*
 * Suspends while the list animates scrolling to item idx.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollChatToItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
