/*
 * Shows one chat's slow-mode setting as a lazy list item and saves each newly chosen value. The
 * section's callback starts a coroutine on the given scope that writes slow_mode_seconds through
 * saveField off the main thread.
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

internal class ThisChatPanelSlowModeItem(
    private val slowMode: Int,
    private val canEdit: Boolean,
    private val scope: CoroutineScope,
    private val chatId: String,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        SlowModeSection(slowMode, canEdit) { sec ->
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        saveField(
                            chatId,
                            "slow_mode_seconds",
                            JsonPrimitive(sec),
                        )
                    }
                }.onFailure {
                    // A null exception message still builds a string, ending in the literal text
                    // null.
                    showToast(context, "Не удалось сохранить: ${it.message}")
                }
            }
        }
    }
}
