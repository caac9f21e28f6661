/*
 * Lays out the search screen as a top app bar, holding the search field and back button, above a
 * tab row. All state lives in the MutableState holders passed in. The field content and the tab
 * row therefore read and write the same query, results, flags, job and tab index the caller owns.
 * Writes to those holders drive recomposition.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import ru.calneria.app.data.api.UserSearchResult

/**
 * State arrives as holders rather than plain values, so writes from the search field or from tab
 * clicks reach the caller's state.
 */
internal class SearchScreenContent(
    private val query: MutableState<String>,
    private val isCreating: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val errorText: MutableState<String?>,
    private val searchJob: MutableState<Job?>,
    private val isSearching: MutableState<Boolean>,
    private val users: MutableState<List<UserSearchResult>>,
    private val chats: MutableState<List<ChatSearchHit>>,
    private val messageHits: MutableState<List<MessageSearchHit>>,
    private val onBack: () -> Unit,
    private val selectedTab: MutableIntState,
    private val tabs: List<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title slot builds a new SearchFieldContent on each composition and invokes it at
            // once, passing every search holder through unchanged.
            TopAppBar(
                title = {
                    SearchFieldContent(
                        query = query,
                        isCreating = isCreating,
                        scope = scope,
                        errorText = errorText,
                        searchJob = searchJob,
                        isSearching = isSearching,
                        users = users,
                        chats = chats,
                        messageHits = messageHits,
                    )()
                },
                navigationIcon = { SearchBackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
            // selectedTabIndex reads the holder that TabRowContent writes. For example, clicking
            // the tab at index 1 sets intValue to 1, and the row recomposes with index 1 selected.
            TabRow(
                selectedTabIndex = tab(selectedTab),
                tabs = { TabRowContent(tabs, selectedTab)() },
            )
        }
    }
}
