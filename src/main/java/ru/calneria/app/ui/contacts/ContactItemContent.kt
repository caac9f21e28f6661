/*
 * Draws one contact row followed by a divider for a lazy-list position, looking up the friend by
 * index and passing row clicks to the callback.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.FriendItem

class ContactItemContent(private val items: List<FriendItem>, private val onContactClick: (FriendItem) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws.
        val item = items[index]
        ContactRow(item, onClick = { onContactClick(item) })
        HorizontalDivider()
    }
}
