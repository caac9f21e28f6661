/*
 * Shows the chat's privacy mode as a lazy-list item, and saves each mode the user picks under the
 * key privacy_mode for this chat. The save runs in a coroutine launched on the given scope.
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

internal class PrivacySettingsItem(
    val privacy: String,
    val canEdit: Boolean,
    val scope: CoroutineScope,
    val chatId: String,
    val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        PrivacySection(
            privacy = privacy,
            canEdit = canEdit,
            onChange = { newMode ->
                scope.launch {
                    // A failure in the save on the IO dispatcher is caught here instead of
                    // reaching the scope. It is reported in a toast back on the scope's context.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            saveField(chatId, "privacy_mode", JsonPrimitive(newMode))
                        }
                    }.onFailure { e ->
                        showToast(context, "Не удалось сохранить: ${e.message}")
                    }
                }
            }
        )
    }

}
