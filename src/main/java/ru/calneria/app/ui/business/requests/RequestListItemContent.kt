/*
 * Draws the request row for a lazy-list index, giving every row the same open callback.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RequestListItemContent(
    private val items: List<RequestListItem>,
    private val onOpenRequest: (RequestListItem) -> Unit,
) {
    /** @noinspection unused */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        RequestListRow(items[index], onOpenRequest)
    }
}
