package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshPinnedAction(
    private val scope: CoroutineScope,
    private val chatId: String,
    private val pinnedMessages: MutableState<List<PinnedMsg>>,
    private val pinnedIndex: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // Returns at once; the refresh runs in the scope and is cancelled with it.
        scope.launch { refreshPinned(chatId, pinnedMessages, pinnedIndex) }
    }
}
