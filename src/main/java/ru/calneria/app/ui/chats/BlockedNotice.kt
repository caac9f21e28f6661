/*
 * Shows a notice row telling the user they have blocked this chat peer, with a button to unblock
 * them. A tap launches a coroutine in the caller's scope that calls the server's unblock operation
 * on the IO dispatcher. When that call returns, the id is removed from TransportManager.blockedSet
 * and a confirmation toast appears. Any exception shows an error toast instead.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.calneria.app.transport.TransportManager

@Composable
internal fun BlockedNotice(
    scope: CoroutineScope,
    peerUserId: MutableState<String?>,
    context: Context,
) {
    // imePadding lifts the row above the on-screen keyboard when it is open.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .imePadding(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text all the width the button leaves, so a long notice wraps rather
        // than pushing the button off screen.
        Text(
            text = "Вы заблокировали пользователя. Разблокируйте, чтобы продолжить переписку.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // The peer id is read at tap time, not at composition; if it is still null the tap does
        // nothing.
        TextButton(onClick = {
            val targetId = peerUserId.value ?: return@TextButton
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { TransportManager.api.unblockUser(targetId) }
                    // This runs only after the request returns without throwing, so a failed
                    // unblock leaves the local blocked set unchanged.
                    TransportManager.blockedSet.remove(targetId)
                    Toast.makeText(context, "Пользователь разблокирован", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // If the exception has no message, the template prints "null".
                    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }) { Text("Разблокировать") }
    }
}
