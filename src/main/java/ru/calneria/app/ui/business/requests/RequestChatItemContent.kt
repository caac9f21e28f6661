/*
 * Draws one chat message for each lazy-list index by looking it up in the captured message list.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RequestChatItemContent(private val items: List<RequestChatMessage>) {
    /** @noinspection unused */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the items list throws.
        ChatMessageRow(items[index])
    }
}
