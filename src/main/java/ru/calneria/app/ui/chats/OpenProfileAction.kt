/*
 * Turns a message into a no-argument callback that passes its sender id and sender name to the
 * profile handler.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.MessageItem

internal class OpenProfileAction(
    private val onProfileClick: (String, String) -> Unit,
    private val msg: MessageItem,
) : () -> Unit {
    override fun invoke() {
        onProfileClick(msg.senderId, msg.senderName)
    }
}
