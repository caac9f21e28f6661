package ru.calneria.app.ui.business.requests

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Булево поле ответа: "true" или "1". */
private fun parseBool(o: JsonObject?, key: String): Boolean {
    val s = o?.get(key)?.jsonPrimitive?.contentOrNull
    return s == "true" || s == "1"
}

// ─── DelegateDialog ─────────────────────────────────────────────────────────

/** Делегирование заявки: отдел выбирается из списка deptList с поиском,
 * плюс необязательный user_id адресата и заметка. */
@Composable
fun DelegateDialog(
    requestId: String,
    orgId: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    // Адресат — пикер отделов + необязательный to_user_id.
    val depts = remember { mutableStateOf<List<DepartmentOption>>(emptyList()) }
    val deptQuery = remember { mutableStateOf("") }
    // Id of the tapped department. It stays null until a row is tapped, and the send button
    // refuses to proceed while it is null. A selected department that the search later hides is
    // still the one sent.
    val selectedDeptId = remember { mutableStateOf<String?>(null) }
    // Raw text from the field. It is trimmed and turned into null when blank only at send time.
    val toUserId = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // Starts as true so the spinner shows until the load effect below finishes.
    val loadingDepts = remember { mutableStateOf(true) }
    // Non-null only after the server has asked for confirmation. It holds the exact department,
    // user and note from the first call, so the second call repeats those values even if the
    // fields were edited in the meantime.
    val confirmFor = remember { mutableStateOf<Triple<String, String?, String?>?>(null) } // (dept, toUser, note)
    val context = LocalContext.current
    // Scope tied to this composition. Network calls started by button clicks run here and are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Keyed on orgId, so it runs once when the dialog enters composition and restarts the load if
    // orgId changes.
    LaunchedEffect(orgId) {
        try {
            val r = TransportManager.api.deptList(orgId)
            // Accepts the list under "departments", falling back to "items". If neither key is
            // present the list is empty and the "not found" text shows. A value that is not an
            // array makes jsonArray throw, which lands in the catch below.
            val arr = r["departments"]?.jsonArray ?: r["items"]?.jsonArray ?: JsonArray(emptyList())
            depts.value = arr.mapNotNull { e ->
                val o = e.jsonObject
                // Entries without a string id are dropped. The name falls back to the id, so
                // {"id":"d7"} becomes a row labelled "d7".
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                DepartmentOption(
                    id = id,
                    name = o["name"]?.jsonPrimitive?.contentOrNull ?: id,
                    parentId = o["parent_id"]?.jsonPrimitive?.contentOrNull,
                )
            }
        } catch (e: Exception) {
            // Any caught failure only shows a toast. depts keeps its previous value, which is the
            // empty list on the first load.
            Toast.makeText(context, "Ошибка загрузки отделов: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Runs after both a successful load and a caught exception, so the spinner is replaced by
        // either the list or the empty-state text.
        loadingDepts.value = false
    }

    // Recomputed on every recomposition. An empty query matches every department because
    // contains("") is true. Matching ignores case, so the query "фин" matches "Финансы".
    val filtered = depts.value.filter {
        it.name.contains(deptQuery.value, ignoreCase = true) ||
            it.id.contains(deptQuery.value, ignoreCase = true)
    }

    // Read into a local value so the click lambda captures a non-null triple.
    val conf = confirmFor.value
    // When set, a second dialog is shown on top of the main one, and both stay in composition.
    if (conf != null) {
        AlertDialog(
            onDismissRequest = { confirmFor.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val (deptId, uid, n) = conf; confirmFor.value = null
                    scope.launch {
                        try {
                            // Second step of the flow. confirmFor was cleared before launching, so
                            // the confirmation dialog closes immediately whatever the result.
                            TransportManager.api.reqDelegateConfirm(requestId, deptId, uid, n)
                            Toast.makeText(context, "Делегировано", Toast.LENGTH_SHORT).show()
                            // onSent is called only after the call returns without throwing.
                            onSent()
                        } catch (e: Exception) {
                            // On failure confirmFor is not restored. Pressing "Делегировать" again
                            // restarts from the first call.
                            Toast.makeText(context, "Делегирование: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { confirmFor.value = null }) { Text("Отмена") } },
            title = { Text("Подтверждение") },
            text = { Text("Подтвердите делегирование.") },
        )
    }

    // The confirm button runs a two-step flow. reqDelegate is sent first. If its response has
    // requires_confirm set, the values are parked in confirmFor and the dialog above sends
    // reqDelegateConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val deptId = selectedDeptId.value ?: run {
                    // Without a department nothing is sent. return@TextButton exits only the click
                    // lambda.
                    Toast.makeText(context, "Выберите отдел", Toast.LENGTH_SHORT).show(); return@TextButton
                }
                val uid = toUserId.value.trim().ifBlank { null }
                val n = note.value.trim().ifBlank { null }
                scope.launch {
                    try {
                        // uid and n are null when their fields are blank: "  " becomes null, while
                        // " 42 " becomes "42".
                        val resp = TransportManager.api.reqDelegate(requestId, deptId, uid, n)
                        // The safe cast turns a non-object response into null. parseBool then
                        // returns false, and the call is treated as finished without confirmation.
                        val needsConfirm = parseBool(resp as? JsonObject, "requires_confirm")
                        if (needsConfirm) {
                            // Nothing is reported as done yet; the confirmation dialog now takes
                            // over.
                            confirmFor.value = Triple(deptId, uid, n)
                        } else {
                            Toast.makeText(context, "Делегировано", Toast.LENGTH_SHORT).show()
                            onSent()
                        }
                    } catch (e: Exception) {
                        // A failed first step leaves every field as it was, so the user can retry
                        // unchanged.
                        Toast.makeText(context, "Делегирование: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Делегировать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Делегирование") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = deptQuery.value,
                    onValueChange = { deptQuery.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск отдела") },
                    singleLine = true,
                )
                // Three states: a spinner while loading, a message when the filtered list is empty
                // (which also covers a failed load), or the list.
                if (loadingDepts.value) {
                    CircularProgressIndicator()
                } else if (filtered.isEmpty()) {
                    Text("Отделы не найдены", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // Caps the list at 220dp so the fields below stay reachable. The LazyColumn
                    // scrolls inside this box.
                    Box(modifier = Modifier.heightIn(max = 220.dp).fillMaxWidth()) {
                        LazyColumn {
                            // Rows are keyed by department id, and LazyColumn requires these keys
                            // to be unique within the list.
                            items(filtered, key = { it.id }) { d ->
                                val selected = selectedDeptId.value == d.id
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectedDeptId.value = d.id }
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Radio-style markers. Exactly one row can be marked, since
                                    // selection is a single id.
                                    Text(if (selected) "●" else "○", modifier = Modifier.padding(end = 8.dp))
                                    Text(text = d.name, fontWeight = FontWeight.Medium)
                                }
                            }
                        }
                    }
                }
                // Free text sent as-is after trimming; no check is made that the id exists.
                OutlinedTextField(
                    value = toUserId.value,
                    onValueChange = { toUserId.value = it },
                    label = { Text("user_id (необязательно)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    label = { Text("Комментарий") },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    minLines = 2,
                )
            }
        },
    )
}

// ─── AssignExecutorDialog ───────────────────────────────────────────────────

/** Назначение исполнителей: сотрудники из getOrgMembers(orgId) с поиском
 * и/или ручной ввод user_id через запятую; роль выбирается из меню. */
@Composable
fun AssignExecutorDialog(
    requestId: String,
    orgId: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    // Local type with only an id and the text shown for it.
    data class Member(val id: String, val name: String)

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val members = remember { mutableStateOf<List<Member>>(emptyList()) }
    // Мульти-выбор: отмеченные user_id.
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    // Comma-separated ids typed by hand, merged with the checked members at send time.
    val manualUid = remember { mutableStateOf("") }
    // Роль назначения; по умолчанию executor.
    val role = remember { mutableStateOf("executor") }
    // True until the load effect below finishes.
    val loading = remember { mutableStateOf(true) }
    val search = remember { mutableStateOf("") }

    // Keyed on orgId, so the member list reloads if the organisation changes.
    LaunchedEffect(orgId) {
        try {
            val r = TransportManager.api.getOrgMembers(orgId)
            // Reads "members", falling back to "items", and uses an empty list when neither key is
            // present.
            val arr = r["members"]?.jsonArray ?: r["items"]?.jsonArray ?: JsonArray(emptyList())
            members.value = arr.mapNotNull { e ->
                val o = e.jsonObject
                // The id comes from user_id, else id; entries with neither are dropped. The name
                // tries display_name, then name, then the id. For example,
                // {"id":"u5","name":"Ivan"} becomes Member("u5", "Ivan").
                val uid = o["user_id"]?.jsonPrimitive?.contentOrNull ?: o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                Member(
                    id = uid,
                    name = o["display_name"]?.jsonPrimitive?.contentOrNull ?: o["name"]?.jsonPrimitive?.contentOrNull ?: uid,
                )
            }
        } catch (e: Exception) {
            // A dialog closed mid-load cancels this effect; no toast then.
            ensureActive()
            // members stays empty after a failure, so the hint to type ids by hand is shown.
            Toast.makeText(context, "Ошибка загрузки сотрудников: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // Clears the spinner after success or after a caught failure.
        loading.value = false
    }

    // The explicit isBlank check means a query of only spaces shows everyone, whereas contains("
    // ") alone would keep only names that contain a space.
    val filtered = members.value.filter {
        search.value.isBlank() ||
            it.name.contains(search.value, ignoreCase = true) ||
            it.id.contains(search.value, ignoreCase = true)
    }

    // The confirm button merges the checked ids with the manual ids. It trims each part, drops
    // empty parts and removes duplicates. For example, checked {u1} plus manual " u2, ,u1" gives
    // [u1, u2].
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val chosen = (selected.filterValues { it }.keys.toList() +
                    manualUid.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }).distinct()
                if (chosen.isEmpty()) {
                    // Reached only when nothing is checked and the manual text holds no id, such
                    // as "" or " , ".
                    Toast.makeText(context, "Выберите хотя бы одного", Toast.LENGTH_SHORT).show(); return@TextButton
                }
                scope.launch {
                    try {
                        // Sends every chosen id in one call, together with the role currently
                        // picked in the menu.
                        TransportManager.api.reqAssignExecutor(requestId, chosen, role.value)
                        // The count is taken after duplicates were removed.
                        Toast.makeText(context, "Назначено: ${chosen.size}", Toast.LENGTH_SHORT).show()
                        onSent()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Назначение: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }) { Text("Назначить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Назначить исполнителя") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ответственность остаётся на вас.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Поиск") },
                    singleLine = true,
                )
                // Whichever branch shows, the manual id field below stays usable.
                when {
                    loading.value -> CircularProgressIndicator()
                    filtered.isEmpty() ->
                        Text("Список сотрудников пуст — введите user_id вручную ниже.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> Box(modifier = Modifier.heightIn(max = 240.dp).fillMaxWidth()) {
                        LazyColumn {
                            // Keyed by member id, so ids in the loaded list must be unique.
                            items(filtered, key = { it.id }) { m ->
                                val isSel = selected[m.id] == true
                                // A tap toggles the entry in the state map. Unchecking stores
                                // false instead of removing the key, and filterValues at send time
                                // skips those entries. Checked members hidden by the current
                                // search are still sent.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selected[m.id] = !isSel }
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(if (isSel) "■" else "□", modifier = Modifier.width(24.dp))
                                    Text(text = m.name)
                                }
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = manualUid.value,
                    onValueChange = { manualUid.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("user_id через запятую") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The menu's open state is remembered inside this row, separate from the
                    // chosen role.
                    Text("Роль:"); val roleMenuOpen = remember { mutableStateOf(false) }
                    Box {
                        // The button label shows the role that will be sent.
                        OutlinedButton(onClick = { roleMenuOpen.value = true }) { Text(role.value) }
                        DropdownMenu(expanded = roleMenuOpen.value, onDismissRequest = { roleMenuOpen.value = false }) {
                            // The menu offers only the values "executor" and "observer".
                            DropdownMenuItem(
                                text = { Text("executor") },
                                onClick = { role.value = "executor"; roleMenuOpen.value = false },
                            )
                            DropdownMenuItem(
                                text = { Text("observer") },
                                onClick = { role.value = "observer"; roleMenuOpen.value = false },
                            )
                        }
                    }
                }
            }
        },
    )
}

// ─── DelegationBanner ───────────────────────────────────────────────────────

/** Баннер последнего ожидающего решения межотдельного делегирования.
 * Возврат идёт через диалог с необязательной заметкой. */
@Composable
fun DelegationBanner(requestId: String, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The latest pending delegation, or null. While it is null the banner renders nothing.
    val pending = remember { mutableStateOf<DelegationItem?>(null) }
    // Controls whether the return dialog is shown; "Принять" needs no such dialog.
    val returnConfirm = remember { mutableStateOf(false) }
    // Optional reason typed in the return dialog. It is cleared only after a successful return.
    val returnReason = remember { mutableStateOf("") }

    // Local suspend function. It is called on first show and again after each accept or return, so
    // the banner follows the server's current history.
    suspend fun reload() {
        try {
            val r = TransportManager.api.reqDelegateHistory(requestId)
            // Only the "items" key is read here.
            val arr = r["items"]?.jsonArray ?: JsonArray(emptyList())
            // Skips non-object entries and entries that toDelegationItem rejects.
            val items = arr.mapNotNull { (it as? JsonObject)?.toDelegationItem() }
            // Ожидает = kind=delegate, межотдельное, decision=pending.
            pending.value = items.lastOrNull {
                // Picks the last match in server order. If two entries are pending, the later one
                // is shown.
                it.delegationKind == "delegate" && it.interDepartment && it.decision == "pending"
            }
        } catch (_: Exception) { pending.value = null }
    }

    // Loads once per requestId; any failure inside reload hides the banner.
    LaunchedEffect(requestId) { reload() }

    // Early return. Nothing after this line, including the return dialog, is composed while there
    // is no pending item.
    val item = pending.value ?: return

    Card(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("Кросс-док. ожидает решения", fontWeight = FontWeight.SemiBold)
            // A blank note shows no quote and no extra spacing.
            item.note.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text("«$it»", style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                // Only opens the dialog; nothing is sent until it is confirmed.
                TextButton(onClick = { returnConfirm.value = true }) { Text("Вернуть") }
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // Sends "accept" with no extra fields for the item captured when this
                            // banner last composed.
                            TransportManager.api.reqDelegateDecision(item.id, "accept", null, null, null)
                            Toast.makeText(context, "Принято", Toast.LENGTH_SHORT).show()
                            // Notifies the caller first, then reloads. If the item is no longer
                            // pending, the banner disappears.
                            onChanged(); reload()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Принять не прошёл: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Принять") }
            }
        }
    }

    // Shown only while a pending item exists, because of the early return above.
    if (returnConfirm.value) {
        AlertDialog(
            onDismissRequest = { returnConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // After trim, an empty reason means the field was blank, so null is
                            // sent instead of "".
                            val reason = returnReason.value.trim().ifEmpty { null }
                            TransportManager.api.reqDelegateDecision(item.id, "return", null, null, reason)
                            Toast.makeText(context, "Возвращено", Toast.LENGTH_SHORT).show()
                            // Closing the dialog and clearing the text happen only on success.
                            // After a failure the dialog stays open with the reason kept, ready to
                            // retry.
                            returnConfirm.value = false; returnReason.value = ""
                            onChanged(); reload()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Возврат не прошёл: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("Вернуть") }
            },
            dismissButton = { TextButton(onClick = { returnConfirm.value = false }) { Text("Отмена") } },
            title = { Text("Вернуть заявку") },
            text = {
                Column {
                    Text("Возврат не считается отказом — заявка вернётся к предыдущему держателю.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = returnReason.value,
                        onValueChange = { returnReason.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Причина") },
                        maxLines = 4,
                        minLines = 2,
                    )
                }
            },
        )
    }
}

// ─── DelegationHistoryComposable ────────────────────────────────────────────

/** Сворачиваемая история делегирований заявки; загружается при первом раскрытии. */
@Composable
fun DelegationHistoryComposable(requestId: String) {
    // Toggled by the header button, and it restarts the load effect each time it changes.
    val expanded = remember { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<DelegationItem>>(emptyList()) }
    // Set only after a successful load, which stops any further requests.
    val loaded = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Collapsing while a load is running cancels it, because the key changes.
    LaunchedEffect(requestId, expanded.value) {
        // Loads at most once successfully. After a failure the error is shown and loaded stays
        // unset, so collapsing and expanding again retries.
        if (!expanded.value || loaded.value) return@LaunchedEffect
        try {
            val r = TransportManager.api.reqDelegateHistory(requestId)
            val arr = r["items"]?.jsonArray ?: JsonArray(emptyList())
            items.value = arr.mapNotNull { (it as? JsonObject)?.toDelegationItem() }
        } catch (e: Exception) {
            // Cancellation is rethrown so that collapsing mid-load neither clears the list nor
            // shows a toast.
            if (e is CancellationException) throw e
            items.value = emptyList()
            Toast.makeText(context, "Ошибка загрузки истории: ${e.message}", Toast.LENGTH_SHORT).show()
            // Leaving here skips setting loaded, so the next expansion tries again.
            return@LaunchedEffect
        }
        loaded.value = true
    }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The icon shows the current state: up while expanded, down while collapsed.
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Icon(
                    if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = null,
                )
                Spacer(Modifier.width(4.dp))
                Text("Путь заявки")
            }
        }
        if (expanded.value) {
            // This text also shows while the first load is still running and after a failed load,
            // since items is empty in both cases.
            if (items.value.isEmpty()) {
                Text("История пуста.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            } else {
                // A plain scrolling column capped at 240dp. Every entry is composed at once,
                // unlike the lazy lists in the dialogs.
                Column(
                    modifier = Modifier
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Entries appear in the order the server returned them.
                    for (d in items.value) {
                        // "assign" is checked first, whatever interDepartment says. Other kinds
                        // are split only by interDepartment.
                        val kind = if (d.delegationKind == "assign") "Назначение исполнителя"
                            else if (d.interDepartment) "Делегация в другой отдел" else "Внутренний перевод"
                        // Any value other than the two known decisions, including "pending", is
                        // shown as waiting.
                        val status = when (d.decision) {
                            "accepted" -> "✓ принято"
                            "returned" -> "↩ возвращено"
                            else -> "⏳ ожидает"
                        }
                        // Keeps at most the first 16 characters; a shorter string is shown
                        // unchanged, and null becomes "".
                        val date = (d.createdAt ?: "").take(16)
                        // The user, followed by " / dept" when a source department exists. For
                        // example, "u1" with dept "d2" gives "u1 / d2".
                        val from = d.fromUserId + (d.fromDeptId?.let { " / $it" } ?: "")
                        // A target user is preferred, with its department appended when present.
                        // Otherwise the department is shown alone as "отдел d2", and with neither
                        // the text is "—".
                        val to = if (d.toUserId != null) d.toUserId + (d.toDeptId?.let { " / $it" } ?: "")
                            else if (d.toDeptId != null) "отдел ${d.toDeptId}" else "—"
                        Column(modifier = Modifier.padding(vertical = 4.dp)) {
                            Text("$kind · $status · $date", fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall)
                            Text("$from → $to", style = MaterialTheme.typography.bodySmall)
                            if (d.note.isNotBlank()) {
                                Text("«${d.note}»", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                            // Shown only when the server sent a decision_note string.
                            d.decisionNote?.let {
                                Text("Решение: $it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null when id, request_id or from_user_id is missing or JSON null, and callers then drop
 * the entry. A missing kind becomes "delegate", a missing decision "pending" and a missing note
 * "". A field holding an object or array makes jsonPrimitive throw.
 */
private fun JsonObject.toDelegationItem(): DelegationItem? {
    val id = this["id"]?.jsonPrimitive?.contentOrNull ?: return null
    val requestId = this["request_id"]?.jsonPrimitive?.contentOrNull ?: return null
    val fromUserId = this["from_user_id"]?.jsonPrimitive?.contentOrNull ?: return null
    val delegationKind = this["delegation_kind"]?.jsonPrimitive?.contentOrNull ?: "delegate"
    // inter_department приходит как "true" или как число: любое ненулевое — межотдельное.
    val interDepartment = this["inter_department"]?.jsonPrimitive?.contentOrNull == "true" ||
        (this["inter_department"]?.jsonPrimitive?.intOrNull?.let { it != 0 } ?: false)
    // By the rule above, inter_department values of true, 1 or 5 give true, while false, 0 or a
    // missing key give false.
    return DelegationItem(
        id = id,
        requestId = requestId,
        fromUserId = fromUserId,
        fromDeptId = this["from_dept_id"]?.jsonPrimitive?.contentOrNull,
        toUserId = this["to_user_id"]?.jsonPrimitive?.contentOrNull,
        toDeptId = this["to_dept_id"]?.jsonPrimitive?.contentOrNull,
        delegationKind = delegationKind,
        interDepartment = interDepartment,
        note = this["note"]?.jsonPrimitive?.contentOrNull ?: "",
        decision = this["decision"]?.jsonPrimitive?.contentOrNull ?: "pending",
        decidedAt = this["decided_at"]?.jsonPrimitive?.contentOrNull,
        decisionNote = this["decision_note"]?.jsonPrimitive?.contentOrNull,
        createdAt = this["created_at"]?.jsonPrimitive?.contentOrNull,
    )
}
