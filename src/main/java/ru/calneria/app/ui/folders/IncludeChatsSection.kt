/*
 * Shows a folder's included chats as lazy-list item content: a header, a chip list built from the
 * includeChats ids, and a button that opens the chat picker. The id list, the chat catalogue and
 * the picker target are state shared with other editor code, so removing a chip or asking for the
 * picker changes that shared state directly.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.calneria.app.data.api.ChatItem

/**
 * Selected include-chats with a picker for adding more.
 */
internal class IncludeChatsSection(
    private val includeChats: SnapshotStateList<String>,
    private val allChats: MutableState<List<ChatItem>>,
    private val pickerFor: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader("Включить конкретные чаты")
        ChatChipList(
            chatIds = includeChats,
            allChats = allChats.value,
            onRemove = { includeChats.remove(it) },
        )
        // Only sets the picker target to "include"; this section never adds chats itself.
        TextButton(onClick = { pickerFor.value = "include" }, content = ComposableSingletonsFolderEditorScreenKt.lambda_3)
        Spacer(Modifier.height(16.dp))
    }
}
