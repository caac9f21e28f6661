/*
 * Shows one chat's nickname permission as a lazy list item; each change launches
 * NicknameSettingLaunch on the given scope with the chat id, new flag and context.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ThisChatPanelNicknamesItem(
    private val allowNick: Boolean,
    private val isOwner: State<Boolean>,
    private val scope: CoroutineScope,
    private val chatId: String,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading isOwner.value inside the composable recomposes this row whenever that state
        // changes.
        NicknamesSection(allowNick, isOwner.value) { allow ->
            scope.launch(block = NicknameSettingLaunch(chatId, allow, context))
        }
    }
}
