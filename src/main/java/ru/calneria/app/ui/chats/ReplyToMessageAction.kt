/*
 * A no-argument callback that sets the captured message as the reply target, replacing any earlier
 * one.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.MessageItem

internal class ReplyToMessageAction(
    private val msg: MessageItem,
    private val replyToMessage: MutableState<MessageItem?>,
) : () -> Unit {
    override operator fun invoke() = run { replyToMessage.value = msg }
}
