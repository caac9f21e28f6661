/*
 * Adds a list item with the private visibility section, pairing this chat with the view model's
 * main chat.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyListScope

internal fun LazyListScope.thisChatPanelPrivateItem(
    chatId: String,
    vm: ChatSettingsViewModel,
) {
    item {
        PrivateVisibilitySection(
            pairedChatId = chatId,
            mainChatId = vm.mainChatId,
        )
    }
}
