/*
 * Shows an organisation's master-key recovery requests, lets the user file a new one through a
 * dialog and approve pending ones, then reloads the list after each action. The composable owns
 * all UI state, and every load goes through reloadKeyRecovery, which runs the fetch in the
 * screen's coroutine scope and writes the results back into those states. Only one load per screen
 * runs at a time: a new reload cancels the previous job, which it finds through a map keyed by the
 * screen's loading state. When the server reports recovery as switched off, the list and the
 * create button are replaced by a notice.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import kotlinx.serialization.json.*
import ru.calneria.app.transport.TransportManager

@Composable
fun KeyRecoveryScreen(orgId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Starts as true so the spinner shows before the first load finishes, rather than a brief "no
    // requests" message.
    val loading = remember { mutableStateOf(true) }
    val recoveryDisabled = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<RecoveryAttempt>>(emptyList()) }
    val showCreate = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // Blocks repeated taps on the submit button while a request is in flight. It is cleared only
    // after the call returns or fails.
    val submitting = remember { mutableStateOf(false) }

    // Passes the same state objects on every call. The loading state is the key reloadKeyRecovery
    // uses to find and cancel this screen's earlier job.
    fun reload() = reloadKeyRecovery(scope, orgId, ctx, loading, recoveryDisabled, items)

    // Runs on first composition and again whenever orgId changes. A change of orgId cancels the
    // running effect, and the reload inside it starts a fresh job.
    LaunchedEffect(orgId) { reload() }

    if (showCreate.value) {
        // Dismissing the dialog also clears the draft note, so the next time it opens it starts
        // empty.
        AlertDialog(
            onDismissRequest = { showCreate.value = false; note.value = "" },
            title = { Text("Заявка на восстановление") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = note.value, onValueChange = { note.value = it },
                        label = { Text("Комментарий (необязательно)") }, modifier = Modifier.fillMaxWidth(),
                        maxLines = 4,
                    )
                    Text(
                        "Полная процедура (физический ключ + страховочный пароль) появится позже.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (submitting.value) return@TextButton
                    submitting.value = true
                    val n = note.value.trim()
                    scope.launch {
                        try {
                            // Any exception here is ignored, so a failed submit looks the same as
                            // a successful one. Only the reloaded list shows whether the request
                            // was added.
                            TransportManager.api.keyRecoveryRequest(
                                orgId = orgId, note = n, requesterAccountId = "",
                            )
                        } catch (_: Exception) {}
                        // These resets run whether the request succeeded or failed, so the dialog
                        // always closes and the button is re-enabled.
                        showCreate.value = false; note.value = ""; submitting.value = false
                        reload()
                    }
                }) { Text("Подать") }
            },
            dismissButton = { TextButton(onClick = { showCreate.value = false; note.value = "" }) { Text("Отмена") } },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Восстановление мастер-ключа") },
                navigationIcon = { KeyRecoveryBackButton(onBack = onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        floatingActionButton = {
            if (!recoveryDisabled.value) {
                // This button is shown only while recoveryDisabled is false, so no new request can
                // be started when the server has recovery turned off.
                ExtendedFloatingActionButton(
                    onClick = { showCreate.value = true },
                    icon = { Icon(Icons.Default.Add, contentDescription = null) },
                    text = { Text("Подать заявку") },
                )
            }
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The three branches are checked in order. The spinner takes precedence, so stale
            // items or a stale disabled flag stay hidden while a reload runs.
            if (loading.value) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (recoveryDisabled.value) {
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .padding(12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "Восстановление мастер-ключа появится позже.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    "Эта настройка применяется кроссплатформенно — Windows, Android и все будущие клиенты.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    "Если мастер-ключ сервера утерян, подайте заявку. Полная процедура восстановления (физический ключ + страховочный пароль) появится позже.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An empty list covers more than one case: the server sent no requests, the items
                // field was missing, or every entry lacked an attempt_id.
                if (items.value.isEmpty()) {
                    Text(
                        "Заявок нет.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The attempt id is the stable item key, so ids must be unique within one
                        // loaded list.
                        items(
                            items.value,
                            key = { it.attemptId },
                        ) { a ->
                            Card {
                                Column(Modifier.padding(12.dp)) {
                                    Text("Статус: ${a.status}", style = MaterialTheme.typography.bodyMedium)
                                    if (a.requestedAt != null) {
                                        Text(
                                            "Дата: ${a.requestedAt}",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // Both a missing note and an empty string are skipped, so no
                                    // line reading "Комментарий:" with nothing after it appears.
                                    if (!a.note.isNullOrEmpty()) {
                                        Text(
                                            "Комментарий: ${a.note}",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // An attempt with no status field was already parsed as
                                    // "pending", so it also gets the approve button.
                                    if (a.status == "pending") {
                                        TextButton(
                                            onClick = {
                                                scope.launch {
                                                    try {
                                                        // As with submitting, a failure here is ignored. The
                                                        // reload that follows shows the current server state
                                                        // either way.
                                                        TransportManager.api.keyRecoveryApprove(orgId, a.attemptId)
                                                    } catch (_: Exception) {}
                                                    reload()
                                                }
                                            },
                                            contentPadding = PaddingValues(0.dp),
                                        ) { Text("Одобрить") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps each screen's loading state to its current load job. The weak keys let an entry be dropped
 * once that state object is no longer reachable.
 */
private val keyRecoveryJobs = WeakHashMap<MutableState<Boolean>, Job>()

/** Загружает заявки организации [orgId]; RECOVERY_DISABLED показывает заглушку. */
internal fun reloadKeyRecovery(
    scope: CoroutineScope,
    orgId: String,
    ctx: Context,
    loading: MutableState<Boolean>,
    recoveryDisabled: MutableState<Boolean>,
    items: MutableState<List<RecoveryAttempt>>,
) {
    // Cancelling the older job stops a slower earlier response from overwriting the results of a
    // newer one.
    keyRecoveryJobs[loading]?.cancel()
    keyRecoveryJobs[loading] = scope.launch {
        loading.value = true
        try {
            val result = TransportManager.api.keyRecoveryList(orgId, true)
            // Throws if this job was cancelled while the call ran, so a replaced load never writes
            // its results into the states.
            ensureActive()
            // The server answers ok=false with RECOVERY_DISABLED when recovery is turned off
            val disabled = result["ok"]?.jsonPrimitive?.booleanOrNull == false &&
                result["error"]?.jsonPrimitive?.contentOrNull == "RECOVERY_DISABLED"
            // For example, {"ok":false,"error":"RECOVERY_DISABLED"} sets the flag. A response with
            // ok=false and any other error takes the else branch, clears the flag and, if it has
            // no items, shows an empty list.
            if (disabled) {
                recoveryDisabled.value = true
                items.value = emptyList()
            } else {
                recoveryDisabled.value = false
                // A missing items field is treated as an empty array. A non-array value makes
                // jsonArray throw, which reaches the catch below.
                val arr = result["items"]?.jsonArray ?: JsonArray(emptyList())
                // A non-object element makes jsonObject throw, which fails the whole load. For
                // example, [{"attempt_id":"a1"},{"status":"done"}] gives one attempt, "a1", with
                // status "pending", and the second element is dropped because it has no id.
                items.value = arr.mapNotNull { el ->
                    val o = el.jsonObject
                    val id = o["attempt_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    RecoveryAttempt(
                        attemptId = id,
                        status = o["status"]?.jsonPrimitive?.contentOrNull ?: "pending",
                        requestedAt = o["requested_at"]?.jsonPrimitive?.contentOrNull,
                        note = o["note"]?.jsonPrimitive?.contentOrNull,
                    )
                }
            }
        } catch (e: Exception) {
            // Rethrowing keeps cancellation working. Because of that, a cancelled job skips the
            // loading reset below and leaves it to the job that replaced it.
            if (e is CancellationException) throw e
            // On other errors the earlier items and disabled flag are kept, and the user sees only
            // the exception message.
            Toast.makeText(ctx, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Runs after both success and handled errors, so the spinner clears once the load
        // completes.
        loading.value = false
    }
}
