/*
 * No-argument callback that stores one message in shared Compose state as the target of the file
 * folder dialog.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.MessageItem

internal class OpenFileFolderDialogAction(
    private val msg: MessageItem,
    private val fileFolderDialogTarget: MutableState<MessageItem?>,
) : () -> Unit {
    override fun invoke() {
        fileFolderDialogTarget.value = msg
    }
}
