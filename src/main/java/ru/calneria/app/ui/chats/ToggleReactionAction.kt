/*
 * Arguments pass through unchanged and in the same order, so callers must supply the message id
 * first, then eid.
 */
package ru.calneria.app.ui.chats

/**
 * Вызывает [ru.calneria.app.ui.chats.ChatViewModel.toggleReaction].
 */
internal class ToggleReactionAction(
    private val viewModel: ChatViewModel,
) : (String, String) -> Unit {
    override fun invoke(mid: String, eid: String) {
        viewModel.toggleReaction(mid, eid)
    }
}
