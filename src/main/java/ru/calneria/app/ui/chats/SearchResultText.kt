/*
 * Shows a search result's message text in at most two lines, with an ellipsis when the text is
 * longer.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class SearchResultText(
    private val result: ChatSearchResult
) {
    @Composable
    operator fun invoke() {
        Text(
            text = result.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
