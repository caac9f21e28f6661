/*
 * Shows the per-chat nickname card as a lazy list item and connects its two actions to server
 * requests. Ownership means pcnOwnerId equals the saved user id. The user can edit their own
 * nickname when nicknames are allowed or they are the owner. Each action launches in the given
 * scope, runs its request on the IO dispatcher and then writes the result back into the shared
 * MutableState holders. Each request ends in a toast, and failures go through humanizePcnError.
 */
package ru.calneria.app.ui.chats

import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Личные никнеймы в чате: сохранение своего ника и переключатель
 * разрешения ников, с отступом после карточки.
 *
 * `@Composable` расширение LazyItemScope для элемента списка сведений о чате.
 */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.PerChatNicknameItem(
    pcnOwnerId: androidx.compose.runtime.MutableState<String?>,
    pcnAllowed: androidx.compose.runtime.MutableState<Boolean>,
    pcnMyNickname: androidx.compose.runtime.MutableState<String>,
    pcnSaving: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    chatId: String
) {
    val savedUserId = TransportManager.savedUserId
    // The null check means an unknown owner id never grants ownership, even if savedUserId is also
    // null.
    val isOwner = pcnOwnerId.value != null && pcnOwnerId.value == savedUserId
    val canEditOwn = pcnAllowed.value || isOwner
    PerChatNicknameCard(
        displayedNickname = pcnMyNickname.value,
        allowed = pcnAllowed.value,
        isOwner = isOwner,
        canEdit = canEditOwn,
        saving = pcnSaving.value,
        onSaveNickname = { newValue ->
            scope.launch {
                // The flag is raised before the request so the card can show progress. It is
                // cleared at the end whether the request succeeded or failed.
                pcnSaving.value = true
                try {
                    val resp = withContext(Dispatchers.IO) {
                        savePerChatNicknameRequest(chatId, newValue)
                    }
                    // Only an explicit boolean true counts as success. A missing or non-boolean
                    // "ok" takes the error branch.
                    if (resp["ok"]?.jsonPrimitive?.booleanOrNull == true) {
                        // The server's returned value replaces the local one. A missing or null
                        // field becomes "", so a response like {"ok":true} shows the "cleared"
                        // toast.
                        pcnMyNickname.value = resp["per_chat_nickname"]?.jsonPrimitive?.contentOrNull ?: ""
                        Toast.makeText(
                            context,
                            if (pcnMyNickname.value.isBlank()) "Никнейм очищен" else "Никнейм сохранён",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // If the server sends no error text, the generic message is still passed
                        // through humanizePcnError.
                        val msg = resp["error"]?.jsonPrimitive?.contentOrNull ?: "Ошибка"
                        Toast.makeText(context, humanizePcnError(msg), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, humanizePcnError(e.message ?: "Ошибка"), Toast.LENGTH_LONG).show()
                }
                pcnSaving.value = false
            }
        },
        onToggleAllow = { v ->
            scope.launch {
                // Unlike saving, this action sets no busy flag, so the switch stays usable while a
                // request is pending.
                try {
                    val resp = withContext(Dispatchers.IO) {
                        TransportManager.api.setChatSettingAllowPerChatNickname(chatId, v)
                    }
                    if (resp["ok"]?.jsonPrimitive?.booleanOrNull == true) {
                        // If the response omits the field, the requested value v is kept as the
                        // new state.
                        pcnAllowed.value = resp["allow_per_chat_nickname"]?.jsonPrimitive?.booleanOrNull ?: v
                        Toast.makeText(
                            context,
                            if (pcnAllowed.value) "Никнеймы разрешены" else "Никнеймы запрещены",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val msg = resp["error"]?.jsonPrimitive?.contentOrNull ?: "Ошибка"
                        Toast.makeText(context, humanizePcnError(msg), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, humanizePcnError(e.message ?: "Ошибка"), Toast.LENGTH_LONG).show()
                }
            }
        }
    )
    // A fixed 24dp gap separates this card from the next list item.
    Spacer(modifier = Modifier.height(24.dp))
}
