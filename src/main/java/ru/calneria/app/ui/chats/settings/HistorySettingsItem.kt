/*
 * Shows the chat's history-visibility setting as a lazy-list item, and saves each value the user
 * picks under the key history_visibility for this chat. The save runs in a coroutine launched on
 * the given scope.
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

internal class HistorySettingsItem(
    val history: String,
    val canEdit: Boolean,
    val scope: CoroutineScope,
    val chatId: String,
    val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HistoryVisibilitySection(
            history = history,
            canEdit = canEdit,
            onChange = { value ->
                scope.launch {
                    runCatching {
                        // The save runs on the IO dispatcher. Any error comes back to the scope's
                        // own context, where runCatching reports it in a toast. If the exception
                        // has no message, the toast shows null.
                        withContext(Dispatchers.IO) {
                            saveField(chatId, "history_visibility", JsonPrimitive(value))
                        }
                    }.onFailure { e ->
                        showToast(context, "Не удалось сохранить: ${e.message}")
                    }
                }
            }
        )
    }

}
