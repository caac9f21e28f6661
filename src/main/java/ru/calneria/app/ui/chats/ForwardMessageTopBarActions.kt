/*
 * Provides the top-bar send button, which forwards one message to each selected chat in turn. A
 * shared sending flag disables the button, and through the rows the selection, while a send runs.
 * A toast summarises the results. The screen closes if any forward succeeded; otherwise the flag
 * resets so the user can retry.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.transport.TransportManager

class ForwardMessageTopBarActions(
    private val selected: SnapshotStateList<String>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val context: Context,
    private val onBack: () -> Unit,
    private val messageId: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = {
                if (selected.isNotEmpty() && !sending.value) {
                    // The flag is set before launching, so a second tap fails the check and starts
                    // nothing.
                    sending.value = true
                    // The ids are copied, so changes to the selection after this point do not
                    // affect the loop.
                    val targets = selected.toList()
                    scope.launch {
                        var ok = 0
                        var failed = 0
                        for (chatId in targets) {
                            try {
                                // Each call runs on the IO dispatcher. A failure for one chat is
                                // counted and the loop moves on to the next chat.
                                withContext(Dispatchers.IO) {
                                    TransportManager.api.forwardMessage(messageId, chatId)
                                }
                                ok++
                            } catch (e: Exception) {
                                failed++
                            }
                        }
                        // For example, 3 ok and 0 failed gives the all-sent text, 2 ok and 1
                        // failed gives the mixed text, and 0 ok gives the failure text.
                        val toastMsg = if (ok > 0 && failed == 0) "Переслано в $ok ${chatWord(ok)}" else if (ok > 0 && failed > 0) "Переслано в $ok, ошибок: $failed" else "Не удалось переслать"
                        Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show()
                        if (ok > 0) onBack() else sending.value = false
                    }
                }
            },
            enabled = selected.isNotEmpty() && !sending.value
        ) { Text("Отправить", fontWeight = FontWeight.SemiBold) }
    }
}
