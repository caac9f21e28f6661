package ru.calneria.app.ui.chats

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import ru.calneria.app.data.api.MessageItem

import kotlinx.coroutines.CoroutineScope

// Row of the chat search results list: a clickable list item followed by a divider.
internal fun chatSearchResultItem(items: List<ChatSearchResult>, messages: List<MessageItem>, coroutineScope: CoroutineScope, context: Context, searchModeState: MutableState<Boolean>, searchQueryState: MutableState<String>, highlightedMessageIdState: MutableState<String?>, listState: LazyListState): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val result = items[index]
    val clickMod = Modifier.clickable(onClick = SearchResultClick(messages, result, coroutineScope, context, searchModeState, searchQueryState, highlightedMessageIdState, listState))
    ListItem(headlineContent = { SearchResultText(result)() }, modifier = clickMod, supportingContent = { SearchResultSubtitle(result)() })
    HorizontalDivider()
}
