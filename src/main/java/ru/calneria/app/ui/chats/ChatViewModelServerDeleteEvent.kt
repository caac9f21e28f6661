/*
 * Records a server draft deletion and clears the visible draft when that chat is open.
 */
package ru.calneria.app.ui.chats

/** Сервер удалил наш черновик. */
suspend fun ChatViewModel.applyServerDeleteEvent(evtChatId: String, updatedAt: String) {
    // Does nothing when draftRepo is null, but the reset below still runs.
    draftRepo?.applyServerDelete(evtChatId, updatedAt)
    if (evtChatId == currentChatId) {
        _remoteDraftText.value = ""
        lastDraftPushedText = ""
    }
}
