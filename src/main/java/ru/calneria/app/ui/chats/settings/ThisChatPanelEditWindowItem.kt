/*
 * Shows one chat's edit-window setting as a lazy list item and saves each newly chosen value.
 * EditWindowSection reports the seconds through its callback, which launches a coroutine on the
 * given scope to write edit_window_seconds on the IO dispatcher.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

internal class ThisChatPanelEditWindowItem(
    private val editWindow: Int,
    private val canEdit: Boolean,
    private val scope: CoroutineScope,
    private val chatId: String,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        EditWindowSection(editWindow, canEdit) { sec ->
            scope.launch {
                runCatching {
                    // runCatching wraps withContext, so a failed write returns to the scope's
                    // dispatcher before the error message goes to showToast.
                    withContext(Dispatchers.IO) {
                        saveField(
                            chatId,
                            "edit_window_seconds",
                            JsonPrimitive(sec),
                        )
                    }
                }.onFailure {
                    showToast(context, "Не удалось сохранить: ${it.message}")
                }
            }
        }
    }
}
