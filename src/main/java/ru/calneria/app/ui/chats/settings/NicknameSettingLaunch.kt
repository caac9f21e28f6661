/*
 * Works as a suspend function that saves, through the transport API, whether this chat allows
 * per-chat nicknames. The call runs on the IO dispatcher, and a toast appears if it throws.
 */
package ru.calneria.app.ui.chats.settings

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.transport.TransportManager

internal class NicknameSettingLaunch(
    val chatId: String,
    val allowed: Boolean,
    val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching {
            withContext(Dispatchers.IO) {
                TransportManager.api.setChatSettingAllowPerChatNickname(chatId, allowed)
            }
        }.onFailure { e ->
            showToast(context, "Не удалось сохранить: ${e.message}")
        }
    }

}
