/*
 * A no-argument callback that makes the captured message the target of the file-folder dialog by
 * writing it to shared state.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.MessageItem

internal class OpenFileFolderAction(
    private val msg: MessageItem,
    private val fileFolderDialogTarget: MutableState<MessageItem?>,
) : () -> Unit {
    override operator fun invoke() {
        fileFolderDialogTarget.value = msg
    }
}
