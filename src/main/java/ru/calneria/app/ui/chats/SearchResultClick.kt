/*
 * Handles a tap on a chat search result. It leaves search mode and clears the query, then either
 * highlights the matching message and scrolls to it, or shows a toast. The search covers only the
 * messages list it was built with. The setters below write Compose state, so anything reading that
 * state recomposes.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.MessageItem

internal class SearchResultClick(
    private val messages: List<MessageItem>,
    private val result: ChatSearchResult,
    private val scope: CoroutineScope,
    private val context: Context,
    private val searchMode: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val highlightedMessageId: MutableState<String?>,
    private val listState: LazyListState
) : Function0<Unit> {
    override fun invoke() {
        setSearchMode(searchMode, false)
        setSearchQuery(searchQuery, "")
        // indexOfFirst returns -1 when no loaded message has the result's id. For example, 50
        // loaded messages without a match give -1, which leads to the toast.
        val idx = messages.indexOfFirst { it.id == result.id }
        if (idx >= 0) {
            setHighlightedMessageId(highlightedMessageId, result.id)
            scope.launch {
                listState.animateScrollToItem(idx)
            }
        } else {
            // The toast asks the user to scroll the feed so the message gets loaded.
            Toast.makeText(
                context,
                "Сообщение вне загруженного окна. Прокрутите ленту, чтобы подтянуть его.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

internal fun setSearchMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

internal fun setHighlightedMessageId(state: MutableState<String?>, value: String?) { state.value = value }
