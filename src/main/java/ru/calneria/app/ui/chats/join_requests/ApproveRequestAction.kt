/*
 * Renders one join request as a list row. In normal mode it offers two actions: approve the
 * request at once through the view model, or mark it as selected. In bulk mode the buttons are
 * hidden, and a check icon shows only when the row is picked. The caller supplies the coroutine
 * scope and snackbar host, because the view model's results arrive in callbacks.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.JoinRequestDto

@Composable
private fun JoinRequestRow(
    req: JoinRequestDto,
    picked: Boolean,
    inBulk: Boolean,
    vm: JoinRequestsViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbarHost: SnackbarHostState,
) {
    Column {
        // The headline joins the non-null first and last names with a space. For example, "Ann"
        // plus null gives "Ann". If both are null or blank, it falls back to the username, then to
        // a fixed word.
        ListItem(
            leadingContent = {
                if (inBulk && picked) Icon(Icons.Default.CheckCircle, contentDescription = null)
            },
            headlineContent = {
                val name = listOfNotNull(req.firstName, req.lastName).joinToString(" ").ifBlank { req.chatUser.username ?: "пользователь" }
                Text(name, fontWeight = FontWeight.Bold)
            },
            supportingContent = {
                Text("@${req.chatUser.username ?: "—"}")
                Spacer(Modifier.height(4.dp))
                Text("Заявка создана: ${req.createdAt}")
            },
            trailingContent = {
                if (!inBulk) {
                    Row {
                        // The callback gets a non-null message on failure, which is shown as is,
                        // or null on success. Because showSnackbar suspends, each branch launches
                        // it in the passed scope rather than calling it from the callback.
                        TextButton(onClick = { vm.approve(req.requestId) { err ->
                            if (err != null) scope.launch { snackbarHost.showSnackbar(err) }
                            else scope.launch { snackbarHost.showSnackbar("Заявка одобрена") }
                        } }) { Text("Одобрить") }
                        // This only toggles the id in the view model's selection. The check icon
                        // for it appears only once bulk mode is on.
                        TextButton(onClick = {
                            vm.toggleSelected(req.requestId)
                        }) { Text("Выбрать") }
                    }
                }
            },
        )
    }
}
