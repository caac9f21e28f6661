/*
 * Shows one organisation's blacklist and lets the user block a user by ID or unblock a listed one.
 * The list and loading-flag state live in SecurityScreen and are passed to loadBlacklist, which is
 * the only code that writes them. A load runs when orgId is first set, then again after every
 * successful block or unblock, each time as a new coroutine. While a load runs, a spinner replaces
 * the content; when it ends, either the list or an empty-list message appears.
 */
package ru.calneria.app.ui.business

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

@Composable
fun SecurityScreen(orgId: String, orgName: String, onBack: () -> Unit) {
    // This scope is tied to the composition rather than to orgId, so block and unblock calls and
    // the reloads they start are cancelled only when the screen leaves composition. It launches on
    // the main thread, so the toasts and state writes inside those coroutines need no thread
    // switch.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    val entries = remember { mutableStateOf<List<BlacklistEntry>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of the empty-list message before
    // the first load has answered.
    val isLoading = remember { mutableStateOf(true) }
    val showAddDialog = remember { mutableStateOf(false) }
    // The dialog inputs keep their text when the dialog is dismissed or cancelled, and are cleared
    // only after a successful block.
    val blockUserId = remember { mutableStateOf("") }
    val blockReason = remember { mutableStateOf("") }

    // Keyed on orgId, so switching organisation reloads. The load runs in the effect's own scope,
    // so an orgId change cancels a load already in flight.
    LaunchedEffect(orgId) { loadBlacklist(this, orgId, isLoading, entries) }

    if (showAddDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    if (blockUserId.value.isBlank()) {
                        // A blank or whitespace-only ID stops here with no request sent and the
                        // dialog left open.
                        Toast.makeText(context, "Введите ID", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    scope.launch {
                        try {
                            // Both inputs are trimmed before sending, and an untouched reason
                            // field is sent as an empty string rather than omitted.
                            TransportManager.api.blockOrgUser(orgId, blockUserId.value.trim(), blockReason.value.trim())
                            Toast.makeText(context, "Пользователь заблокирован", Toast.LENGTH_SHORT).show()
                            blockUserId.value = ""
                            blockReason.value = ""
                            showAddDialog.value = false
                            // loadBlacklist launches its own coroutine and returns at once, so
                            // this coroutine ends before the refreshed list arrives.
                            loadBlacklist(scope, orgId, isLoading, entries)
                        } catch (e: Exception) {
                            // On failure the dialog stays open with the typed ID and reason kept,
                            // so the user can retry.
                            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Заблокировать") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("Отмена") } },
            title = { Text("Заблокировать пользователя") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = blockUserId.value,
                        onValueChange = { blockUserId.value = it },
                        label = { Text("ID пользователя") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = blockReason.value,
                        onValueChange = { blockReason.value = it },
                        label = { Text("Причина (опционально)") },
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Безопасность · $orgName") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) {
                Icon(Icons.Default.PersonAdd, "Заблокировать")
            }
        },
    ) { padding ->
        when {
            // Loading is checked first, so each reload replaces an already shown list with the
            // spinner until it finishes.
            isLoading.value -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Also shown when the first load failed, because the list then keeps its initial empty
            // value.
            entries.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Чёрный список пуст", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys in a lazy list must be distinct. Keying by userId keeps each card bound to
                // its user when a reload removes or reorders rows.
                items(entries.value, key = { it.userId }) { entry ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                // Falls back to the raw user ID when the server sent no display
                                // name.
                                Text(entry.displayName ?: entry.userId, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                                if (!entry.reason.isNullOrBlank()) {
                                    Text("Причина: ${entry.reason}", style = MaterialTheme.typography.bodySmall)
                                }
                                if (!entry.blockedAt.isNullOrBlank()) {
                                    // Only the first ten characters of the timestamp are shown,
                                    // and a shorter value is shown whole.
                                    Text(entry.blockedAt.take(10), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // Unblocking acts at once, with no confirmation step, and is followed
                            // by a full reload rather than removing the row locally.
                            IconButton(onClick = {
                                scope.launch {
                                    try {
                                        TransportManager.api.unblockOrgUser(orgId, entry.userId)
                                        Toast.makeText(context, "Разблокирован", Toast.LENGTH_SHORT).show()
                                        loadBlacklist(scope, orgId, isLoading, entries)
                                    } catch (e: Exception) {
                                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }) { Icon(Icons.Default.PersonRemove, "Разблокировать", tint = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Starts the load in the given scope and returns immediately, so the caller's scope decides what
 * cancels it. Calls can overlap: two quick unblocks start two loads, and whichever finishes last
 * sets the list and clears the flag.
 */
private fun loadBlacklist(scope: CoroutineScope, orgId: String, isLoading: MutableState<Boolean>, entries: MutableState<List<BlacklistEntry>>) {
    scope.launch {
        isLoading.value = true
        try {
            val result = TransportManager.api.getOrgBlacklist(orgId)
            // A response without a "blacklist" key yields an empty list, while a value there that
            // is not an array throws and lands in the catch below.
            val blacklist = result["blacklist"]?.jsonArray ?: JsonArray(emptyList())
            entries.value = blacklist.map {
                val o = it.jsonObject
                // Each element must be a JSON object or the whole load fails. A missing or null
                // user_id becomes an empty string, while the other three fields stay null.
                BlacklistEntry(o["user_id"]?.jsonPrimitive?.contentOrNull ?: "",
                    o["display_name"]?.jsonPrimitive?.contentOrNull,
                    o["reason"]?.jsonPrimitive?.contentOrNull,
                    o["blocked_at"]?.jsonPrimitive?.contentOrNull)
            }
        } catch (e: Exception) {
            // On failure the previously loaded list stays as it is; a cancelled load stops here
            ensureActive()
        }
        // Reached after success or an ordinary failure. If the coroutine was cancelled,
        // ensureActive has already thrown and the flag keeps its current value.
        isLoading.value = false
    }
}
