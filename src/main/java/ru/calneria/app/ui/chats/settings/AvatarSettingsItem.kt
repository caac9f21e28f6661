/*
 * Builds the chat's avatar, name and description settings row by passing three callbacks to
 * AvatarBasicsSection. The name and description callbacks each launch a coroutine in the given
 * scope and run the save on Dispatchers.IO. The avatar callback only shows a toast.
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
import ru.calneria.app.data.api.ApiEndpoints

// Аватар, название и описание чата. Ошибки сохранения не пробрасываются:
// они ловятся через runCatching и показываются toast'ом с текстом ошибки.
@Composable
internal fun LazyItemScope.AvatarSettingsItem(
    chatId: String,
    name: String,
    description: String,
    avatarUrl: String,
    canEdit: Boolean,
    context: Context,
    scope: CoroutineScope,
) {
    // The trailing Unit fixes this lambda's type to () -> Unit, whatever showToast returns.
    val onAvatarUnavailable = {
        showToast(context, "Загрузка аватара появится отдельно")
        Unit
    }
    val onNameChanged: (String) -> Unit = { v ->
        scope.launch {
            runCatching {
                // The name has its own endpoint, while the description below goes through the
                // generic saveField with a field key.
                withContext(Dispatchers.IO) { ApiEndpoints.updateChatName(chatId, v) }
            }.onFailure {
                showToast(context, "Не удалось сохранить название: ${it.message}")
            }
        }
        Unit
    }
    // Each edit launches a separate coroutine, and nothing here orders or cancels earlier saves.
    val onDescriptionChanged: (String) -> Unit = { v ->
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    saveField(chatId, "description", JsonPrimitive(v))
                }
            }.onFailure {
                showToast(context, "Не удалось сохранить описание: ${it.message}")
            }
        }
        Unit
    }
    // The arguments are positional, so their order must match AvatarBasicsSection's parameter
    // list.
    AvatarBasicsSection(
        chatId,
        name,
        description,
        avatarUrl,
        canEdit,
        onAvatarUnavailable,
        onNameChanged,
        onDescriptionChanged,
    )
}
