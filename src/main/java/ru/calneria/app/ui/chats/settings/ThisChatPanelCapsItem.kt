/*
 * Adds one list item holding the caps section. Each change launches a new coroutine in the given
 * scope and saves the value as the chat's caps_to_lower field.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

internal fun LazyListScope.thisChatPanelCapsItem(
    capsFix: Boolean,
    canEdit: Boolean,
    scope: CoroutineScope,
    chatId: String,
    context: Context,
) {
    item {
        CapsSection(
            capsFix = capsFix,
            canEdit = canEdit,
            onChange = { v ->
                scope.launch {
                    runCatching {
                        // The save runs on IO. A failure only shows a toast with the exception
                        // message, and nothing is rolled back.
                        withContext(Dispatchers.IO) { saveField(chatId, "caps_to_lower", JsonPrimitive(v)) }
                    }.onFailure { showToast(context, "Не удалось сохранить: ${it.message}") }
                }
            },
        )
    }
}
