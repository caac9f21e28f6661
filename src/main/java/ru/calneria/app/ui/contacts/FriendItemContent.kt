package ru.calneria.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.FriendItemContent(items: List<FriendRequestItem>, index: Int) {
    // The index must be valid for items; an empty displayName falls back to userId below.
    val item = items[index]
    ListItem(
        headlineContent = {
            Text(text = item.displayName.ifEmpty { item.userId })
        },
        supportingContent = { Text("Ожидает ответа") },
    )
}
