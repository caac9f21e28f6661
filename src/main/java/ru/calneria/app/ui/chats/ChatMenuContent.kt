/*
 * Builds the dropdown menu entries for one chat from the chat item, its group flag and whether the
 * peer is blocked. Each click is handled by a separate action object or an inline lambda. These
 * share the showChatMenu state, which closes the menu when set to false, while showFolderPicker is
 * handed to the folder picker action.
 */
package ru.calneria.app.ui.chats

import android.app.Activity
import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.ui.content_folders.showAddToFolderMenu

/**
 * scope is only passed on to the block, unblock, clear-history and delete actions, and viewModel
 * only to ChatOptionsAction and the delete action.
 */
class ChatMenuContent(private val chat: ChatItem, private val isGroupChatItem: Boolean, private val onProfileClick: (String, String) -> Unit, private val displayName: String, private val peerBlocked: Boolean, private val showFolderPicker: MutableState<Boolean>, private val showChatMenu: MutableState<Boolean>, private val scope: CoroutineScope, private val context: Context, private val viewModel: ChatListViewModel) {
    @Composable
    operator fun invoke(menuScope: ColumnScope) {
        // Profile and block entries only exist for direct chats with a known peer
        val peerId = chat.peerId
        if (!peerId.isNullOrBlank() && !isGroupChatItem) {
            // Remembered so one action object survives recomposition until the callback, peer id
            // or display name changes.
            val onClick = remember(onProfileClick, peerId, displayName) { ShowProfileAction(onProfileClick, peerId, displayName, showChatMenu) }
            DropdownMenuItem(text = { Text("Профиль") }, onClick = onClick)
        }
        val blockPeerId = chat.peerId
        if (!blockPeerId.isNullOrBlank() && !isGroupChatItem) {
            // peerBlocked picks the entry: true offers unblocking and false offers blocking, so
            // only one of the two ever appears.
            if (peerBlocked) {
                DropdownMenuItem(text = { Text("Разблокировать") }, onClick = UnblockPeerAction(scope, showChatMenu, blockPeerId, context))
            } else {
                DropdownMenuItem(text = { Text("Заблокировать") }, onClick = BlockPeerAction(scope, showChatMenu, blockPeerId, context))
            }
        }
        // Shown for every chat, group or not.
        DropdownMenuItem(text = { PinMenuItemText(chat)() }, onClick = ChatOptionsAction(chat, viewModel, showChatMenu))
        val onFolderClick = remember(showFolderPicker) { FolderPickerMenuAction(showChatMenu, showFolderPicker) }
        // The next entry casts context to Activity, so its click throws unless the menu was built
        // with an Activity context.
        DropdownMenuItem(text = { Text("В папку") }, onClick = onFolderClick)
        // A content folder («Папки в папках») gathers chats and channels into one feed.
        DropdownMenuItem(text = { Text("Добавить в папку") }, onClick = {
            showChatMenu.value = false
            showAddToFolderMenu(context as Activity, chat.chatType, chat.id)
        })
        // Group chats get no entries for clearing history or deleting the chat.
        if (!isGroupChatItem) {
            DropdownMenuItem(text = { Text("Очистить историю") }, onClick = ClearHistoryClickAction(scope, showChatMenu, chat, context))
        }
        if (!isGroupChatItem) {
            DropdownMenuItem(text = { Text("Удалить чат") }, onClick = DeleteChatClickAction(scope, showChatMenu, chat, viewModel, context))
        }
    }
}
