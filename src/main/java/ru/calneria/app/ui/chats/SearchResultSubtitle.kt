package ru.calneria.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

private class SearchResultSubtitle(
    private val result: ChatSearchResult
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (p2 and 11 == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            // A blank sender shows as a dash, e.g. "— · " followed by createdAt exactly as given.
            Text(
                text = (result.senderName.ifBlank { "—" }) + " · " + result.createdAt,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
