/*
 * Creates a direct chat with a searched user, then reports the chat id, the user's display name
 * and the fixed type "direct" to the callback.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.UserSearchResult

internal suspend fun newChatDialogCreateDirectChat(
    viewModel: ChatListViewModel,
    user: UserSearchResult,
    onChatCreated: (String, String, String) -> Unit,
    errorText: MutableState<String?>,
    isCreating: MutableState<Boolean>
) {
    try {
        val chatId = viewModel.createDirectChat(user.id)

        onChatCreated(chatId, user.displayName, "direct")
    } catch (e: Exception) {
        // Only failure clears isCreating.
        errorText.value = e.message
        isCreating.value = false
    }
}
