/*
 * Two chat-list actions for blocking a user. BlockUserDialogAction only records the (uid, name)
 * pair in a Compose state. BlockUserAction is a suspend function that sends the block request,
 * adds the id to TransportManager.blockedSet and shows a toast. Its scope argument is not read.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.transport.TransportManager

internal class BlockUserAction(
    private val pid:     String,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            TransportManager.api.blockUser(pid)
            // The id is added locally only after blockUser returns without throwing, so a failed
            // request leaves blockedSet unchanged and shows the error toast instead.
            TransportManager.blockedSet.add(pid)
            android.widget.Toast.makeText(
                context, "Пользователь заблокирован", android.widget.Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(
                context, "Ошибка: ${e.message}", android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/** Открывает подтверждение блокировки: запоминает цель (uid, имя). */
internal class BlockUserDialogAction(
    private val blockUserTarget: MutableState<Pair<String, String>?>,
) : (String, String) -> Unit {
    override fun invoke(uid: String, uname: String) {
        blockUserTarget.value = uid to uname
    }
}
