package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.style.TextOverflow

private class SearchResultText(
    private val result: ChatSearchResult
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (p2 and 11 == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            // Long results are cut to two lines with an ellipsis.
            Text(
                text = result.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
