/*
 * Loads the peer's presence and stores the matching entry, or null; request failures are
 * swallowed, keeping the prior value.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.data.api.ApiEndpoints

// Lambda body of ChatViewModel.setChatContext
suspend fun setChatContextRequest(peerId: String, model: ChatViewModel) {
    try {
        val list = ApiEndpoints.getUserPresence(listOf(peerId))
        model._peerPresence.value = list.firstOrNull { it.userId == peerId }
    } catch (_: Exception) {}
}
