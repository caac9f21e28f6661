/*
 * Shows a chat's pinned messages, loading them from the transport API when the screen opens and
 * again after each unpin. The local suspend refresh fetches on the IO dispatcher and maps the JSON
 * "messages" array into PinnedMsg rows. It then writes the rows into composable state, which picks
 * one of three views: spinner, empty text or list. Tapping a row calls onBack, and long-pressing
 * it asks the API to unpin it and then reuses refresh. Failures show short toasts, while
 * cancellation is rethrown.
 */
package ru.calneria.app.ui.chats

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Список закреплённых сообщений чата.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PinnedMessagesScreen(
    chatId: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the last successfully parsed list, and a failed refresh leaves it unchanged, so an
    // earlier list stays on screen.
    val pinned = remember { mutableStateOf<List<PinnedMsg>>(emptyList()) }
    // Starts true so the first frame shows the spinner. Only refresh clears it and nothing sets it
    // back, so later reloads update the list in place.
    val loading = remember { mutableStateOf(true) }

    suspend fun refresh() {
        try {
            val resp = withContext(Dispatchers.IO) { TransportManager.api.getPinnedMessages(chatId) }
            // A missing "messages" key yields an empty list and the empty-state text. A value that
            // is not a JSON array makes jsonArray throw, which the general catch turns into a
            // toast.
            val list = resp["messages"]?.jsonArray ?: JsonArray(emptyList())
            pinned.value = list.mapNotNull { el ->
                val obj = el.jsonObject
                // Falls back to the raw content_json string, then to an empty string, which the
                // row shows as "(пусто)".
                val text = obj["text"]?.jsonPrimitive?.contentOrNull
                    ?: obj["content_json"]?.jsonPrimitive?.contentOrNull ?: ""
                // An entry with a missing or JSON-null id is dropped by the early return, since
                // the id is the list key. An element that is not an object throws and aborts the
                // whole refresh.
                PinnedMsg(
                    id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                    text = text,
                    senderName = obj["sender_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    createdAt = obj["created_at"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                )
            }
        } catch (e: CancellationException) {
            // Caught before the general Exception branch so a cancelled load, from leaving the
            // screen or a new chatId, ends quietly with no toast and skips the loading reset.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось загрузить закреплённые: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Runs after success or an ordinary failure, so a failed first load ends on the
        // empty-state text plus a toast.
        loading.value = false
    }

    // Restarts the load whenever chatId changes. The state above is not keyed, so the previous
    // chat's list stays until the new fetch replaces it.
    LaunchedEffect(chatId) { refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Закреплённые") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (pinned.value.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Закреплённых сообщений нет", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Message ids serve as LazyColumn keys and must be unique within the list.
                    items(pinned.value, key = { it.id }) { msg ->
                        ListItem(
                            headlineContent = {
                                Text(
                                    msg.text.ifBlank { "(пусто)" },
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            },
                            supportingContent = {
                                Text(
                                    "${msg.senderName.ifBlank { "—" }} · ${msg.createdAt}",
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            },
                            modifier = Modifier.combinedClickable(
                                onClick = onBack,
                                onLongClick = {
                                    scope.launch {
                                        try {
                                            withContext(Dispatchers.IO) {
                                                // The false flag asks for unpinning, and the success
                                                // toast and reload happen only after this returns. A
                                                // failed call therefore leaves the list untouched.
                                                TransportManager.api.togglePinMessage(chatId, msg.id, false)
                                            }
                                            Toast.makeText(context, "Сообщение откреплено", Toast.LENGTH_SHORT).show()
                                            // A failure inside refresh shows its own toast, so the
                                            // unpin toast can be followed by a load error.
                                            refresh()
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            Toast.makeText(context, "Не удалось открепить: ${e.message}", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                            ),
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
