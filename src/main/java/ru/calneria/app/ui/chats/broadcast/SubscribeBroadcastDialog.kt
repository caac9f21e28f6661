/*
 * A Compose dialog that subscribes the current destination topic to a broadcast source whose
 * reference the user pastes in. The confirm button runs BroadcastFormat.parseLink on the text. A
 * null result shows an inline error; any other result starts a coroutine that calls
 * ApiEndpoints.broadcastSubscribe with the parsed source pair and the destination ids. Three
 * remembered states (input text, parse error and a loading flag) control what is enabled and what
 * is shown. The dialog never closes itself: the outcome goes to onSuccess, or to onError with a
 * message from BroadcastFormat.mapError.
 */
package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Диалог подписки текущей темы на broadcast-поток.
 *
 * Пользователь вставляет ссылку:
 *   `calneria://broadcast/<source_chat_id>/<source_topic_id>`
 * или короткую форму `<source_chat_id>/<source_topic_id>`.
 *
 * После подтверждения вызывается ApiEndpoints.broadcastSubscribe — копия каждого
 * будущего поста из источника попадёт в текущую тему (без backfill).
 */
@Composable
fun SubscribeBroadcastDialog(
    destinationChatId: String,
    destinationTopicId: String,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    // Survives recomposition but resets when the dialog leaves composition. Confirm stays disabled
    // while this is blank, so an input of "   " cannot be submitted.
    var text by remember { mutableStateOf("") }
    // Null means no error is shown. Every edit clears it, so an old message does not stay after
    // the user corrects the link.
    var parseErr by remember { mutableStateOf<String?>(null) }
    // While true, dismiss requests, both buttons and the text field are all disabled, so a second
    // request cannot start during the first.
    var loading by remember { mutableStateOf(false) }
    // Tied to this composition, so leaving it cancels a request that is still running.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    val parsed = BroadcastFormat.parseLink(text)
                    if (parsed == null) {
                        // Set only on a parse failure. Loading stays false, so the user can edit
                        // and retry.
                        parseErr = "Не удалось распознать ссылку. " +
                            "Ожидается calneria://broadcast/<chat_id>/<topic_id> " +
                            "или <chat_id>/<topic_id>."
                        // Leaves only the onClick lambda, labelled by the TextButton call, which
                        // skips the launch below.
                        return@TextButton
                    }
                    loading = true
                    scope.launch {
                        try {
                            // Per the chat_id/topic_id link format, first is the source chat and
                            // second is the source topic.
                            ApiEndpoints.broadcastSubscribe(
                                srcChatId = parsed.first,
                                srcTopicId = parsed.second,
                                destChatId = destinationChatId,
                                destTopicId = destinationTopicId,
                            )
                            // Reset before the callback, so the controls are enabled again if the
                            // caller keeps the dialog open.
                            loading = false
                            onSuccess()
                        } catch (e: CancellationException) {
                            // Rethrown so cancellation keeps working; the generic catch below
                            // would otherwise swallow it and report an error for a dialog that is
                            // gone.
                            throw e
                        } catch (e: Exception) {
                            loading = false
                            // The message may be null and is passed to mapError as is.
                            onError(BroadcastFormat.mapError(e.message))
                        }
                    }
                },
                enabled = !loading && text.isNotBlank(),
            ) { Text(if (loading) "Подписываем…" else "Подписать") }
        },
        dismissButton = {
            TextButton(
                onClick = { if (!loading) onDismiss() },
                enabled = !loading,
            ) { Text("Отмена") }
        },
        title = { Text("Подписаться на канал") },
        text = {
            Column {
                Text(
                    "Вставьте ссылку трансляции:",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "calneria://broadcast/<chat_id>/<topic_id>\n" +
                        "или <chat_id>/<topic_id>",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; parseErr = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    placeholder = { Text("calneria://broadcast/abc123/xyz789") },
                    maxLines = 3,
                    shape = RoundedCornerShape(8.dp),
                )
                // The !! below relies on this check, because a delegated property like parseErr
                // cannot be smart-cast.
                if (parseErr != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(parseErr!!, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                }
                Spacer(Modifier.height(6.dp))
                // Matches the subscribe call: only posts published after subscribing are copied.
                Text(
                    "Все будущие посты из источника будут автоматически"
                        + " появляться в выбранной теме. Уже опубликованные"
                        + " посты не подтягиваются (backfill отключён).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
        },
    )
}
