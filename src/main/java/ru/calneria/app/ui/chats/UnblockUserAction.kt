package ru.calneria.app.ui.chats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal class UnblockUserAction(
    private val pid:     String,
    private val context: Context
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            TransportManager.api.unblockUser(pid)
            // The local blocked set changes only after the server call returns. If the call
            // throws, the set stays unchanged and the error message is toasted instead.
            TransportManager.blockedSet.remove(pid)
            android.widget.Toast.makeText(
                context, "Пользователь разблокирован", android.widget.Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(
                context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}
