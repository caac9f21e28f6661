/*
 * Fixes the chat id so a callback taking only a message id can pass both to
 * ChatViewModel.markBroadcastViewed.
 */
package ru.calneria.app.ui.chats

/** Отмечает сообщение рассылки как «прочитано». */
internal class MarkBroadcastViewedAction(
    private val viewModel: ChatViewModel,
    private val chatId: String,
) : (String) -> Unit {
    override fun invoke(mid: String) {
        viewModel.markBroadcastViewed(chatId, mid)
    }
}
