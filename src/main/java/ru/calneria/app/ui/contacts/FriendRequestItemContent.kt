package ru.calneria.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Draws one friend request row. The shared state holders go to the row actions so they can set
 * loading, error, the tab and the three lists.
 */
internal class FriendRequestItemContent(
    private val items: List<FriendRequestItem>,
    private val coroutineScope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val tab: MutableIntState,
    private val friends: MutableState<List<FriendItem>>,
    private val incoming: MutableState<List<FriendRequestItem>>,
    private val outgoing: MutableState<List<FriendRequestItem>>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        ListItem(
            headlineContent = FriendRequestName(item),
            trailingContent = {
                FriendRequestButtons(item, coroutineScope, isLoading, error, tab, friends, incoming, outgoing)
            }
        )
    }
}
