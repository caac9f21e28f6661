/*
 * Draws one tab per FAV_TABS entry and marks as selected the one whose index equals tabIdx. A
 * click stores the new index and writes defaults into the folder, search, author, date and sort
 * states, which the caller owns and shares.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FavoritesTabs(
    private val tabIdx: MutableState<Int>,
    private val activeFolderId: MutableState<String?>,
    private val search: MutableState<String>,
    private val authorId: MutableState<String>,
    private val dateFrom: MutableState<String>,
    private val dateTo: MutableState<String>,
    private val sort: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        FAV_TABS.forEachIndexed { i, tab ->
            Tab(
                selected = tabIdx.value == i,
                // Switching tabs clears the open folder and resets all filters.
                onClick = remember(i) {
                    {
                        tabIdx.value = i
                        activeFolderId.value = null
                        search.value = ""
                        authorId.value = ""
                        dateFrom.value = ""
                        dateTo.value = ""
                        // The text filters reset to empty strings, but sort goes back to
                        // "saved_at".
                        sort.value = "saved_at"
                    }
                },
                text = { FavoritesTabLabel(tab)() },
            )
        }
    }
}
