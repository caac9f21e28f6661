/*
 * Shows a close icon that leaves search by resetting three states shared with the caller: mode
 * off, query emptied and results cleared.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Кнопка закрытия строки поиска; возвращает пользователя к обычному списку чатов.
 */
internal class SearchCloseButton(
    private val searchMode: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchResults: androidx.compose.runtime.MutableState<List<ChatSearchResult>>,
) {
    @Composable
    operator fun invoke() {
        // All three resets run in one click handler, so search reopens with an empty query and no
        // old results left over from the last search.
        IconButton(onClick = { searchMode.value = false; searchQuery.value = ""; searchResults.value = emptyList() }) {
            Icon(Icons.Default.Close, contentDescription = "Закрыть поиск")
        }
    }
}
