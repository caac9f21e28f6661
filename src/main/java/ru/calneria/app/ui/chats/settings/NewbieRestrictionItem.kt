/*
 * Wraps NewbieRestrictionSection with a callback that saves the new minimum through
 * thisChatPanelNewbieSave on Dispatchers.IO, inside a coroutine launched in the given scope.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Ограничение для новичков. Новое значение сохраняется в фоне,
// ошибка сохранения показывается toast'ом.
@Composable
internal fun LazyItemScope.NewbieRestrictionItem(
    newbieMin: Int,
    canEdit: Boolean,
    scope: CoroutineScope,
    chatId: String,
    context: Context,
) {
    NewbieRestrictionSection(
        newbieMin,
        canEdit,
        { newValue: Int ->
            scope.launch {
                runCatching {
                    // Each change starts its own save, and earlier saves are neither awaited nor
                    // cancelled.
                    withContext(Dispatchers.IO) { thisChatPanelNewbieSave(chatId, newValue) }
                }.onFailure {
                    showToast(context, "Не удалось сохранить: ${it.message}")
                }
            }
            // This drops the launched Job so the lambda returns Unit.
            Unit
        },
    )
}
