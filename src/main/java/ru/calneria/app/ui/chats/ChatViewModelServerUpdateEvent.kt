/*
 * Stores a server draft update and, for the open chat, shows its content as the remote draft.
 */
package ru.calneria.app.ui.chats

/** Сервер обновил наш черновик. */
suspend fun ChatViewModel.applyServerUpdateEvent(evtChatId: String, content: String, updatedAt: String) {
    draftRepo?.applyServerUpdate(evtChatId, content, updatedAt)
    if (evtChatId == currentChatId) {
        _remoteDraftText.value = content
        lastDraftPushedText = content
    }
}
