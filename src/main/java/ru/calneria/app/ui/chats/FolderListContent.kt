/*
 * Builds the body of a folder picker for one chat. With no folders, it shows a hint and returns
 * early. Otherwise, a lazy list up to 320 dp tall shows one full-width button per folder. Each
 * button's label depends on whether the chat is already among that folder's pins. Its click goes
 * to FolderPickerClick with the scope, the picker visibility flag, the folder and the chat.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.data.repository.Folder

internal class FolderListContent(
    private val foldersList:    List<Folder>,
    private val chat:           ChatItem,
    private val scope:          kotlinx.coroutines.CoroutineScope,
    private val showFolderPicker: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        if (foldersList.isEmpty()) {
            Text("Папок ещё нет. Создайте её в Настройках → Папки.")
            return
        }
        androidx.compose.foundation.lazy.LazyColumn(
            Modifier.heightIn(max = 320.dp)
        ) {
            // Items are keyed by folder id. isPinned is true only if some pin's chatId equals this
            // chat's id, so a folder with no pins gives false.
            items(foldersList, key = { it.id }) { folder ->
                val isPinned = folder.pins.any {
                    it.chatId == chat.id
                }
                TextButton(
                    onClick = FolderPickerClick(scope, showFolderPicker, folder, chat),
                    modifier = Modifier.fillMaxWidth()
                ) { FolderButtonLabel(isPinned, folder) }
            }
        }
    }
}
