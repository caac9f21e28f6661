/*
 * Requests module for one organization, driven by RequestsViewModel. It covers a tabbed list, a
 * creation form and a detail card with status actions, chat and attachments. It also covers a
 * hide-from-participants dialog and category management, and opens the timer template and
 * analytics screens. RequestsModuleScreen switches between these with one string state instead of
 * navigation routes. Screens read ViewModel StateFlows through collectAsState and call ViewModel
 * methods that report results through (ok, err) callbacks, and failures show as toasts.
 * requestActions chooses which transitions to offer from the request's status and the user's
 * flags.
 */
package ru.calneria.app.ui.business.requests

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.ui.business.requests.act as actV3

/** Цвет категории из "#RRGGBB"; неразборчивая строка даёт серый. */
internal fun parseColor(hex: String): Color =
    try { Color(android.graphics.Color.parseColor(hex)) } catch (_: Exception) { Color.Gray }

internal fun hideParticipantsDialogLambda86(existing: MutableState<JsonArray>, result: JsonArray) {
    // Replacing the holder's value makes the dialog that reads it recompose with the new list.
    existing.value = result
}

/** Подписи статусов заявки; неизвестный статус показывается как есть. */
internal fun requestStatusLabel(status: String) = when (status) {
    "new" -> "Новая"
    "accepted" -> "Принята"
    "in_progress" -> "В работе"
    "paused" -> "На паузе"
    "done_pending" -> "Ждёт подтверждения"
    "completed" -> "Выполнена"
    "closed" -> "Закрыта"
    "rejected" -> "Отклонена"
    "withdrawn" -> "Отозвана"
    else -> status
}

/**
 * Модуль заявок организации: список с вкладками, создание, карточка с чатом и действиями,
 * категории, шаблоны таймеров и аналитика открываются на месте одного маршрута.
 */
@Composable
fun RequestsModuleScreen(orgId: String, orgName: String, onBack: () -> Unit, vm: RequestsViewModel = viewModel()) {
    // The ViewModel is pointed at this organization once per orgId, before the list and categories
    // are read.
    LaunchedEffect(orgId) { vm.setOrg(orgId) }
    // list | create | detail | categories | timers | analytics
    var screen by remember { mutableStateOf("list") }
    var openId by remember { mutableStateOf("") }
    // Enabled only off the list, so on the list itself system back passes to the outer handler.
    BackHandler(enabled = screen != "list") { screen = "list" }
    // Every sub-screen uses this as onBack, so returning always reloads the list; a new request
    // shows up after creation.
    val toList = { screen = "list"; vm.loadList() }
    when (screen) {
        "create" -> RequestCreateScreen(vm, onBack = toList)
        "detail" -> RequestDetailScreen(vm, openId, orgId, onBack = toList)
        "categories" -> RequestCategoriesScreen(vm, onBack = toList)
        "timers" -> TimerTemplatesScreen(orgId, onBack = toList)
        "analytics" -> RequestAnalyticsScreen(orgId, orgName, onBack = toList)
        else -> RequestsListScreen(vm, onBack, onOpen = { openId = it.id; screen = "detail" }, onNavigate = { screen = it })
    }
}

@Composable
private fun RequestsListScreen(
    vm: RequestsViewModel,
    onBack: () -> Unit,
    onOpen: (RequestListItem) -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Kept as State rather than a delegated value so RequestsListTabs receives the holder itself.
    val tab = vm.tab.collectAsState()
    val items by vm.items.collectAsState()
    val error by vm.error.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { RequestsModuleKt1() },
                navigationIcon = { RequestsListBackButton(onBack)() },
                actions = {
                    with(RequestsListCategoriesAction { onNavigate("categories") }) { invoke() }
                    IconButton(onClick = { onNavigate("timers") }) { Icon(Icons.Default.Timer, "Таймеры") }
                    IconButton(onClick = { onNavigate("analytics") }) { Icon(Icons.Default.BarChart, "Аналитика") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { onNavigate("create") }) { Icon(Icons.Default.Add, "Новая заявка") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // An unknown tab value selects the first tab, because coerceAtLeast turns -1 into 0.
            TabRow(selectedTabIndex = listOf("mine", "assigned", "all").indexOf(tab.value).coerceAtLeast(0)) {
                RequestsListTabs(tab, vm)()
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
            // Shown whenever the list is empty, including before the first load and next to an
            // error.
            if (items.isEmpty()) Text("Заявок нет", modifier = Modifier.padding(16.dp))
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(items.size, key = RequestListKeyLambda({ it.id }, items)) { RequestListItemContent(items, onOpen)(this, it) }
            }
        }
    }
}

@Composable
internal fun RequestListRow(item: RequestListItem, onOpen: (RequestListItem) -> Unit) {
    Card(Modifier.fillMaxWidth().clickable { onOpen(item) }) {
        Column(Modifier.padding(12.dp)) {
            Text(item.subject, fontWeight = FontWeight.SemiBold)
            // Null priority, sender or date are dropped before joining. Only the first 10
            // characters of createdAt are shown.
            Text(
                listOfNotNull(requestStatusLabel(item.status), item.priority, item.senderName, item.createdAt?.take(10))
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
internal fun ChatMessageRow(msg: RequestChatMessage) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            listOfNotNull(msg.senderName ?: msg.senderId, msg.createdAt?.take(16)).joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // File messages get a paperclip before their text.
        Text(if (msg.kind == "file") "📎 ${msg.text}" else msg.text)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RequestCreateScreen(vm: RequestsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val categories by vm.categories.collectAsState()
    var subject by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var deptId by remember { mutableStateOf("") }
    // Holds selected category ids. Toggling a chip adds or removes its id.
    val chosen = remember { mutableStateListOf<String>() }
    Scaffold(topBar = { TopAppBar(title = { Text("Новая заявка") }, navigationIcon = { RequestCreateBackButton(onBack) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text("Тема") }, singleLine = true)
            OutlinedTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { RequestsModuleKt14() }, minLines = 3)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only categories that are not archived and are visible to members can be chosen.
                categories.filter { !it.isArchived && it.memberVisible }.forEach { c ->
                    FilterChip(selected = c.id in chosen, onClick = { if (c.id in chosen) chosen.remove(c.id) else chosen.add(c.id) },
                        label = { Text(c.name) })
                }
            }
            OutlinedTextField(deptId, { deptId = it }, Modifier.fillMaxWidth(), label = { ProposeDeptLabel() }, singleLine = true)
            // A blank subject stops creation with a toast. Otherwise subject and message are
            // trimmed, a blank department id becomes null, and the fourth argument is always null.
            Button(onClick = {
                if (subject.isBlank()) {
                    Toast.makeText(context, "Введите тему", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                vm.create(subject.trim(), message.trim(), chosen.toList(), null, deptId.trim().ifBlank { null }) { ok, err ->
                    if (ok) onBack() else Toast.makeText(context, "Ошибка: ${err ?: ""}", Toast.LENGTH_SHORT).show()
                }
            }, modifier = Modifier.fillMaxWidth()) { CreateButtonLabel() }
        }
    }
}

/** Действия карточки по статусу: код действия и подпись. */
private fun requestActions(d: RequestDetail): List<Pair<String, String>> = buildList {
    // Counts as handler when the user is an executor or may assign executors.
    val handler = d.isExecutor || d.canAssign
    // Example: status in_progress with isExecutor true gives submit_done, complete and pause, then
    // subscribe and unsubscribe.
    when (d.status) {
        "new" -> {
            if (handler) { add("accept" to "Принять"); if (d.canReject) add("reject" to "Отклонить") }
            if (d.isSender) add("withdraw" to "Отозвать")
        }
        "accepted" -> if (handler) add("work" to "В работу")
        "in_progress" -> if (handler) {
            add("submit_done" to "Сообщить о выполнении"); add("complete" to "Выполнено"); add("pause" to "Пауза")
        }
        "paused" -> if (handler) add("resume" to "Возобновить")
        "done_pending" -> if (d.isSender || d.canClose) { add("confirm_done" to "Подтвердить"); add("reject_done" to "Вернуть в работу") }
        "completed" -> { if (d.canClose) add("close" to "Закрыть"); add("reopen" to "Открыть заново") }
        "closed" -> add("reopen" to "Открыть заново")
        "rejected", "withdrawn" -> if (d.isSender) add("resubmit" to "Подать снова")
    }
    // Added for every status. An unknown status therefore offers only these two.
    add("subscribe" to "Подписаться")
    add("unsubscribe" to "Отписаться")
}

/** Действия, которые ведёт расширение [act] (оно берёт строку причины, а не null). */
private val EXTENSION_ACTIONS = setOf("withdraw", "resubmit", "submit_done", "reject_done", "confirm_done")

@Composable
private fun RequestDetailScreen(vm: RequestsViewModel, requestId: String, orgId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Reloads detail whenever requestId changes; chat messages come from the same ViewModel.
    LaunchedEffect(requestId) { vm.loadDetail(requestId) }
    val detail by vm.detail.collectAsState()
    val messages by vm.messages.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // The picker returns a null uri when the user cancels. A stream that cannot be opened also
    // ends without sending.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the whole file into memory before sending.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // The last path segment stands in for the file name; an unknown type is sent as
        // application/octet-stream.
        vm.sendChatFile(requestId, uri.lastPathSegment ?: "file", context.contentResolver.getType(uri) ?: "application/octet-stream", bytes) { ok, err ->
            if (!ok) Toast.makeText(context, "Файл: ${err ?: ""}", Toast.LENGTH_SHORT).show()
        }
    }
    val reload = { vm.loadDetail(requestId) }
    // Only one dialog shows at a time, and an empty string means none. Delegate and assign reload
    // the detail after sending; the extension dialog only closes.
    when (dialog) {
        "delegate" -> DelegateDialog(requestId, orgId, onDismiss = { dialog = "" }, onSent = { dialog = ""; reload() })
        "assign" -> AssignExecutorDialog(requestId, orgId, onDismiss = { dialog = "" }, onSent = { dialog = ""; reload() })
        "extension" -> RequestExtensionDialog(requestId, onDismiss = { dialog = "" }, onSent = { dialog = "" })
        "hide" -> HideParticipantsDialog(vm, requestId, onDismiss = { dialog = "" })
    }
    // A detail left over from another request is ignored, so the previous request is not shown
    // while the new one loads.
    val d = detail?.takeIf { it.id == requestId }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(d?.subject ?: "Заявка") },
            navigationIcon = { IconButton(onClick = onBack, content = { RequestsModuleKt12() }) },
            actions = {
                Box {
                    IconButton(onClick = { menuOpen = true }, content = { RequestsModuleKt10() })
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Codes in EXTENSION_ACTIONS run through the imported act extension inside
                        // a coroutine. All other codes go to the ViewModel's own act.
                        d?.let { requestActions(it) }.orEmpty().forEach { (action, label) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = {
                                menuOpen = false
                                if (action in EXTENSION_ACTIONS) scope.launch { vm.actV3(action, requestId) }
                                else vm.act(action, requestId)
                            })
                        }
                        // These menu items open dialogs instead of acting directly. Each depends
                        // on one permission flag of the loaded detail.
                        if (d?.canDelegate == true) DropdownMenuItem(text = { Text("Делегировать") }, onClick = { menuOpen = false; dialog = "delegate" })
                        if (d?.canHide == true) DropdownMenuItem(text = { Text("Скрыть от участников") }, onClick = { menuOpen = false; dialog = "hide" })
                        if (d?.isExecutor == true) DropdownMenuItem(text = { Text("Запросить продление") }, onClick = { menuOpen = false; dialog = "extension" })
                    }
                }
            },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp)) {
                // Always first in the list; a change in delegation reloads the detail.
                item { DelegationBanner(requestId, onChanged = reload) }
                if (d != null) item {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text("${requestStatusLabel(d.status)} · ${d.priority}", color = MaterialTheme.colorScheme.primary)
                        Text(d.message)
                        Text(
                            "Исполнители: " + d.executors.joinToString { it.userId }.ifEmpty { "—" },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Requests waiting for confirmation get an extra card.
                        if (d.status == "done_pending") Card { RequestsModuleKt11(this) }
                        if (d.canAssign) OutlinedButton(onClick = { dialog = "assign" }, content = { RequestsModuleKt16() })
                    }
                }
                item { DelegationHistoryComposable(requestId) }
                // Chat rows are keyed by message id.
                items(messages.size, key = { messages[it].id }) { RequestChatItemContent(messages)(this, it) }
            }
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Accepts any MIME type.
                IconButton(onClick = { picker.launch("*/*") }, content = { RequestsModuleKt13() })
                OutlinedTextField(text, { text = it }, Modifier.weight(1f), label = { RequestsModuleKt14() })
                // Blank text is ignored. Sent text is trimmed and the field is cleared right away,
                // without waiting for the send result.
                IconButton(onClick = {
                    if (text.isNotBlank()) { vm.sendChat(requestId, text.trim()); text = "" }
                }, content = { RequestsModuleKt15() })
            }
        }
    }
}

/** Скрытие заявки от сотрудника или отдела: список исключений и добавление нового. */
@Composable
private fun HideParticipantsDialog(vm: RequestsViewModel, requestId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the current hide entries as a JSON array, which starts empty until the first load.
    val existing = remember { mutableStateOf(JsonArray(emptyList())) }
    var userId by remember { mutableStateOf("") }
    var deptId by remember { mutableStateOf("") }
    // Loads the hide entries when the dialog opens.
    LaunchedEffect(requestId) { hideParticipantsDialogHideList(vm, requestId, existing) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Скрыть от участников") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                existing.value.forEach { e ->
                    val o = e.jsonObject
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Each entry is labeled by user name, else by department name, else left
                        // blank.
                        Text(
                            o["user_name"]?.jsonPrimitive?.contentOrNull ?: o["department_name"]?.jsonPrimitive?.contentOrNull ?: "",
                            Modifier.weight(1f),
                        )
                        // hideRemove takes no callback here; the list reload is launched right
                        // after it is called.
                        TextButton(onClick = {
                            o["id"]?.jsonPrimitive?.contentOrNull?.let { vm.hideRemove(requestId, it) }
                            scope.launch { hideParticipantsDialogHideListAlt(vm, requestId, existing) }
                        }) { Text("Вернуть") }
                    }
                }
                OutlinedTextField(userId, { userId = it }, label = { Text("user_id") }, singleLine = true)
                OutlinedTextField(deptId, { deptId = it }, label = { Text("dept_id") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.hideAdd(requestId, userId.trim().ifBlank { null }, deptId.trim().ifBlank { null }) { ok, err ->
                    if (ok) { userId = ""; deptId = ""; scope.launch { hideParticipantsDialogHideList(vm, requestId, existing) } }
                    else Toast.makeText(context, "Ошибка: ${err ?: ""}", Toast.LENGTH_SHORT).show()
                }
            }) { Text("Скрыть") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { DoneButtonLabel() } },
    )
}

@Composable
private fun RequestCategoriesScreen(vm: RequestsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val categories by vm.categories.collectAsState()
    var name by remember { mutableStateOf("") }
    // Initial color for new categories, as "#RRGGBB", which parseColor can read.
    var color by remember { mutableStateOf("#4CAF50") }
    var visibilityFor by remember { mutableStateOf<RequestCategory?>(null) }
    // The dialog shows while a category is chosen. roles and depts are remembered inside this
    // block, so they start empty each time it opens.
    visibilityFor?.let { cat ->
        var roles by remember { mutableStateOf("") }
        var depts by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { visibilityFor = null },
            title = { CategoryVisibilityLabel() },
            text = {
                Column {
                    OutlinedTextField(roles, { roles = it }, label = { RoleIdsHint() })
                    OutlinedTextField(depts, { depts = it }, label = { DepartmentIdsHint() })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val r = roles.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    val ds = depts.split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    vm.categorySetVisibility(cat.id, if (r.isEmpty() && ds.isEmpty()) "all" else "restricted", r, ds) { ok, err ->
                        if (ok) visibilityFor = null else Toast.makeText(context, "Ошибка: ${err ?: ""}", Toast.LENGTH_SHORT).show()
                    }
                }) { SaveButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { visibilityFor = null }) { CancelTextButtonLabel() } },
        )
    }
    Scaffold(topBar = { TopAppBar(title = { Text("Категории") }, navigationIcon = { RequestCategoriesBackButton(onBack) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { NameLabel() }, singleLine = true)
                    OutlinedTextField(color, { color = it }, Modifier.weight(1f), label = { ColorHexLabel() }, singleLine = true)
                }
                // A blank name shows a toast. The completion lambda clears only the name and keeps
                // the color for the next category.
                Button(onClick = {
                    if (name.isBlank()) Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                    else vm.categoryCreate(name.trim(), color.trim(), null) { name = "" }
                }) { CreateButtonLabel() }
            }
            // Each category row is keyed by id and followed by its own button to open the
            // visibility dialog.
            items(categories.size, key = { categories[it].id }) { index ->
                RequestCategoryItem(index, categories, vm)
                OutlinedButton(onClick = { visibilityFor = categories[index] }, modifier = Modifier.padding(start = 6.dp)) {
                    VisibilityOutlinedButtonLabel()
                }
            }
        }
    }
}
