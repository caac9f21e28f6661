/*
 * Suspends while the given list animates to the item index that was fixed when this was built.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToIndex(
    private val listState: LazyListState,
    private val idx: Int
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(idx)
    }
}
