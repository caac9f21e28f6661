/*
 * Shows an organisation's task list and a form for creating a task, both talking to the server
 * through TransportManager.api. TasksScreen keeps the list and a loading flag as state objects and
 * hands them to loadTasks, which fills them from a coroutine. The list reloads on entry, whenever
 * orgId changes, and after each successful status change made in a TaskCard. TaskCard sends the
 * chosen status itself and only reports back, so the list is fetched again rather than patched
 * locally. CreateTaskScreen collects the fields, sends them, and leaves through onBack on success.
 */
package ru.calneria.app.ui.business

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Status labels offered in each card's menu. They are compared with TaskItem.status by exact
 * string equality, so a server status spelled any other way is never filtered out and all five are
 * offered.
 */
private val STATUSES = listOf("Новая", "В работе", "На проверке", "Завершена", "Отклонена")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    orgId: String,
    orgName: String,
    onBack: () -> Unit,
    onCreateTask: ((String) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These are kept as MutableState objects, not only as delegates, because loadTasks writes them
    // from outside this composable; the delegated reads below make the screen recompose on each
    // write.
    val tasksState = remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    val isLoadingState = remember { mutableStateOf(true) }
    val tasks by tasksState
    val isLoading by isLoadingState

    // Each call launches a separate coroutine in the screen's scope. Calls are not merged, so two
    // quick status changes start two fetches, and whichever finishes last sets the list.
    fun load() = loadTasks(scope, orgId, isLoadingState, tasksState, context)

    // Runs on entering composition and again when orgId changes. The fetch itself runs in scope,
    // not in this effect's coroutine, so a change of orgId does not cancel a fetch already under
    // way.
    LaunchedEffect(orgId) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Задачи: $orgName") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                if (onCreateTask != null) {
                    onCreateTask(orgId)
                } else {
                    // Without a create callback the button only shows a toast pointing to the
                    // desktop app.
                    Toast.makeText(context, "Создание задач — на десктопе", Toast.LENGTH_SHORT).show()
                }
            }) {
                Icon(Icons.Default.Add, "Создать")
            }
        },
    ) { padding ->
        if (isLoading) {
            // Loading takes priority: during any reload the spinner replaces the list, even when
            // tasks are already present.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (tasks.isEmpty()) {
            // Reached when a load returned no tasks or no "tasks" array, and also after a failed
            // first load, since the list then stays empty.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Нет задач", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by task id so each card's remembered state, such as its menu flag and
                // coroutine scope, follows the task across reloads and reorderings.
                items(tasks, key = { it.id }) { item ->
                    TaskCard(
                        item = item,
                        statuses = STATUSES,
                        onStatusChange = { _ -> load() },
                    )
                }
            }
        }
    }
}

// Fetches the organisation's tasks; a failure leaves the current list as is and, given a context, is shown.
internal fun loadTasks(
    scope: CoroutineScope,
    orgId: String,
    isLoading: MutableState<Boolean>,
    tasks: MutableState<List<TaskItem>>,
    context: Context? = null,
) {
    // Returns null when the key is missing or holds JSON null. It throws if the value is an object
    // or array, which the catch below turns into an error toast.
    fun JsonObject.str(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull

    scope.launch {
        isLoading.value = true
        try {
            val api = TransportManager.api
            val resp = api.getOrgTasks(orgId)
            // A response without "tasks" yields an empty list. Absent id, title and status become
            // empty strings, while the other five fields stay null. Example:
            // {"id":"7","title":"A"} gives TaskItem("7", "A", null, "", null, null, null, null).
            tasks.value = (resp["tasks"]?.jsonArray ?: JsonArray(emptyList())).map {
                val obj = it.jsonObject
                TaskItem(
                    obj.str("id") ?: "",
                    obj.str("title") ?: "",
                    obj.str("description"),
                    obj.str("status") ?: "",
                    obj.str("priority"),
                    obj.str("creator_name"),
                    obj.str("deadline"),
                    obj.str("created_at"),
                )
            }
        } catch (e: Exception) {
            // CancellationException is also an Exception. ensureActive rethrows it when the scope
            // was cancelled, for example after the screen left composition, so no toast is shown
            // and the code after the try does not run.
            ensureActive()
            context?.let { Toast.makeText(it, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
        // Reached after success and after an ordinary failure alike, so the spinner hides, and on
        // failure the previous list shows again.
        isLoading.value = false
    }
}

/** Карточка задачи: статус меняется выбором из [statuses]; выбранный статус уходит на сервер. */
@Composable
private fun TaskCard(item: TaskItem, statuses: List<String>, onStatusChange: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var menuOpen by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, fontWeight = FontWeight.SemiBold)
            // Blank descriptions are skipped rather than shown as an empty line.
            item.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Joins only the parts that are present. Example: priority "P1", no creator and
            // deadline "D" give "P1 · до D". With all three null this is an empty Text.
            Text(
                listOfNotNull(item.priority, item.creatorName, item.deadline?.let { "до $it" }).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The Box anchors the dropdown to the chip so the menu opens beside it.
            Box {
                AssistChip(onClick = { menuOpen = true }, label = { TaskStatusText(item) })
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // The current status is left out, so picking an entry always requests a
                    // change.
                    statuses.filter { it != item.status }.forEach { status ->
                        DropdownMenuItem(text = { Text(status) }, onClick = {
                            menuOpen = false
                            scope.launch {
                                try {
                                    TransportManager.api.changeTaskStatus(item.id, status)
                                    // Called only after the server call returns without throwing,
                                    // so a failed change leaves the list as it is and only shows
                                    // the error.
                                    onStatusChange(status)
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateTaskScreen(orgId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var assignee by remember { mutableStateOf("") }
    var deadline by remember { mutableStateOf("") }
    var reward by remember { mutableStateOf("") }
    // Set before the request starts and cleared after it ends either way. While it is true the
    // button is disabled, which blocks a second submission of the same form.
    var sending by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = CreateTaskScreenKt.lambda1,
                navigationIcon = { IconButton(onClick = onBack, content = CreateTaskScreenKt.lambda2) },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = CreateTaskScreenKt.lambda3, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = CreateTaskScreenKt.lambda4, minLines = 3)
            OutlinedTextField(assignee, { assignee = it }, Modifier.fillMaxWidth(), label = CreateTaskScreenKt.lambda5, singleLine = true)
            OutlinedTextField(deadline, { deadline = it }, Modifier.fillMaxWidth(), label = CreateTaskScreenKt.lambda6, singleLine = true)
            OutlinedTextField(reward, { reward = it }, Modifier.fillMaxWidth(), label = CreateTaskScreenKt.lambda7, singleLine = true)
            Button(
                onClick = {
                    if (title.isBlank()) {
                        Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    sending = true
                    scope.launch {
                        try {
                            // The title is trimmed and sent as is. Each optional field is trimmed
                            // and sent as null when blank. Example: a reward of "  " goes as null,
                            // and a deadline of " 10 " goes as "10". The reward is passed as text
                            // with no number check here.
                            TransportManager.api.createTask(
                                orgId, title.trim(), description.trim().ifBlank { null }, assignee.trim().ifBlank { null },
                                deadline.trim().ifBlank { null }, reward.trim().ifBlank { null },
                            )
                            Toast.makeText(context, "Задание отправлено", Toast.LENGTH_SHORT).show()
                            // Navigation happens only on success; after an error the form keeps
                            // its contents for another try.
                            onBack()
                        } catch (e: Exception) {
                            Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                        sending = false
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth(),
                content = CreateTaskScreenKt.lambda8,
            )
        }
    }
}
