/*
 * Shows a confirmation dialog that blocks one user and can also delete that user's messages, or
 * the whole chat, in the given chat. The radio group writes the chosen key into selected. The
 * confirm button then launches a coroutine that calls the block endpoint, records the id in
 * TransportManager.blockedSet, runs the matching deletion and reports the result in a toast. While
 * busy is true, both buttons and outside dismissal are disabled.
 */
package ru.calneria.app.ui.dialogs

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.transport.TransportManager

@Composable
fun BlockUserDialog(userId: String, userName: String, chatId: String, onDismiss: () -> Unit, onBlocked: () -> Unit) {
    // Keys match the first element of each options pair. "none" matches no when branch, so
    // blocking with it deletes nothing.
    var selected by remember { mutableStateOf("none") }
    // It is reset only in the catch block, so after success the dialog stays locked while
    // onBlocked runs.
    var busy by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each pair holds a key used by the when below and the label shown beside its radio button.
    val options = listOf("none" to "Не удалять", "hour" to "За час", "day" to "За день", "week" to "За неделю", "all" to "Все его сообщения", "full_chat" to "Удалить весь чат целиком (у обоих)")
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = {
            busy = true
            scope.launch {
                // Blocking runs before deletion, so if a deletion call throws, the user is already
                // blocked and in blockedSet when the error toast appears. The spans are 3600 = 60
                // × 60, 86400 = 24 × 3600 and 604800 = 7 × 86400.
                try {
                    TransportManager.api.blockUser(userId)
                    // This runs only after blockUser returns without throwing.
                    TransportManager.blockedSet.add(userId)
                    // Time span in seconds; 0 covers all messages
                    when (selected) {
                        "full_chat" -> TransportManager.api.deleteChatForBoth(chatId)
                        "all" -> TransportManager.api.deleteUserMessagesInChat(chatId, userId, 0)
                        "hour" -> TransportManager.api.deleteUserMessagesInChat(chatId, userId, 3600)
                        "day" -> TransportManager.api.deleteUserMessagesInChat(chatId, userId, 86400)
                        "week" -> TransportManager.api.deleteUserMessagesInChat(chatId, userId, 604800)
                    }
                    Toast.makeText(ctx, "Пользователь заблокирован", Toast.LENGTH_SHORT).show()
                    onBlocked()
                } catch (e: Exception) { Toast.makeText(ctx, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show(); busy = false }
            }
        }, enabled = !busy) { Text("Заблокировать") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text("Заблокировать $userName?") },
        text = {
            Column {
                Text("Удалить его сообщения в этом чате:")
                options.forEach { (key, label) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping a button rewrites selected, which recomposes the checked state
                        // of every button.
                        RadioButton(selected = selected == key, onClick = { selected = key })
                        Text(label, modifier = Modifier.padding(start = 4.dp))
                    }
                }
            }
        }
    )
}
