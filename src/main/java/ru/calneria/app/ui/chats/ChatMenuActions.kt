package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.data.repository.Folder
import ru.calneria.app.data.repository.FoldersRepository
import ru.calneria.app.transport.TransportManager

// Пункты меню строки списка чатов: каждый закрывает меню и выполняет своё действие.

internal class ShowProfileAction(
    private val onProfileClick: (String, String) -> Unit,
    private val peerId: String,
    private val displayName: String,
    private val showChatMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        onProfileClick(peerId, displayName)
    }
}

internal class BlockPeerAction(
    private val scope: CoroutineScope,
    private val showChatMenu: MutableState<Boolean>,
    private val peerId: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        scope.launch(block = BlockUserAction(peerId, context))
    }
}

internal class UnblockPeerAction(
    private val scope: CoroutineScope,
    private val showChatMenu: MutableState<Boolean>,
    private val peerId: String,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        scope.launch(block = UnblockUserAction(peerId, context))
    }
}

internal class ChatOptionsAction(
    private val chat: ChatItem,
    private val viewModel: ChatListViewModel,
    private val showChatMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        PinChatAction(chat, viewModel)()
    }
}

internal class FolderPickerMenuAction(
    private val showChatMenu: MutableState<Boolean>,
    private val showFolderPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        showFolderPicker.value = true
    }
}

internal class ClearHistoryClickAction(
    private val scope: CoroutineScope,
    private val showChatMenu: MutableState<Boolean>,
    private val chat: ChatItem,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        scope.launch { clearChatHistory(chat, context) }
    }
}

internal class DeleteChatClickAction(
    private val scope: CoroutineScope,
    private val showChatMenu: MutableState<Boolean>,
    private val chat: ChatItem,
    private val viewModel: ChatListViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        showChatMenu.value = false
        scope.launch { deleteChat(chat, viewModel, context) }
    }
}

/** Закрепляет чат в папке или открепляет, если он там уже закреплён; затем перечитывает папки. */
internal class FolderPickerClick(
    private val scope: CoroutineScope,
    private val showFolderPicker: MutableState<Boolean>,
    private val folder: Folder,
    private val chat: ChatItem,
) : () -> Unit {
    override fun invoke() {
        showFolderPicker.value = false
        scope.launch {
            try {
                if (folder.pins.any { it.chatId == chat.id }) TransportManager.api.folderUnpinChat(folder.id, chat.id)
                else TransportManager.api.folderPinChat(folder.id, chat.id)
                FoldersRepository.reload()
            } catch (_: Exception) {
                showFolderPicker.value = true
                runCatching { FoldersRepository.reload() }
            }
        }
    }
}

/** Подпись папки в выборе: отметка, если чат в ней уже закреплён. */
@Composable
internal fun RowScope.FolderButtonLabel(isPinned: Boolean, folder: Folder) {
    Text((if (isPinned) "✓ " else "") + (folder.name ?: "Папка"))
}
