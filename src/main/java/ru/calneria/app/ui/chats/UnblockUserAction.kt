package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.calneria.app.transport.TransportManager

/**
 * Разблокирует пользователя по UID и сообщает результат тостом.
 */
internal class UnblockUserAction(
    private val uid: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    /** Выполняет запрос на сервере и при успехе убирает UID из локального чёрного списка. */
    suspend fun run() {
        try {
            // Only the network call leaves the caller's dispatcher.
            withContext(Dispatchers.IO) { TransportManager.api.unblockUser(uid) }
            // Reached only if the server call didn't throw, so a failed request leaves the local
            // set unchanged.
            TransportManager.blockedSet.remove(uid)
            Toast.makeText(context, "Пользователь разблокирован", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
