/*
 * Shows a search result's sender and creation time together as one small label.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchResultSubtitle(
    private val result: ChatSearchResult
) {
    @Composable
    operator fun invoke() {
        // A blank sender becomes a dash. For example, a blank name with createdAt 10:05 gives "— ·
        // 10:05".
        Text(
            text = (result.senderName.ifBlank { "—" }) + " · " + result.createdAt,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
