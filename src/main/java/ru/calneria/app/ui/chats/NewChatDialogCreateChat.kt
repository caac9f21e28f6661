/*
 * Creates a group chat through the view model, then passes its id, trimmed name and selected type
 * to the callback.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

internal suspend fun newChatDialogCreateChat(
    viewModel: ChatListViewModel,
    onChatCreated: (String, String, String) -> Unit,
    selectedType: MutableState<String>,
    groupName: MutableState<String>,
    errorText: MutableState<String?>,
    isCreating: MutableState<Boolean>
) {
    try {
        val chatId = viewModel.createGroupChat(selectedType.value, groupName.value.trim())

        onChatCreated(chatId, groupName.value.trim(), selectedType.value)
    } catch (e: Exception) {
        // Only failure clears isCreating; on success the flag stays set for the caller to handle.
        errorText.value = e.message
        isCreating.value = false
    }
}
