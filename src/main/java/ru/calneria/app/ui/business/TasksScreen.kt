package ru.calneria.app.ui.business

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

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
    var tasks by remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // Fetches the organisation's tasks; any failure leaves the current list as is.
    fun load() {
        // Returns null for both an absent key and a JSON null; an object or array value throws and
        // aborts the whole load.
        fun JsonObject.str(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull

        scope.launch {
            isLoading = true
            try {
                val api = TransportManager.api
                val resp = api.getOrgTasks(orgId)
                // A missing "tasks" field yields an empty list, but a non-array value or
                // non-object element throws and keeps the previous list.
                tasks = (resp["tasks"]?.jsonArray ?: JsonArray(emptyList())).map {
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
            } catch (_: Exception) {
            }
            // Runs after the catch, so the spinner clears even when the request fails.
            isLoading = false
        }
    }

    // Keyed on orgId so switching organisation refetches its tasks.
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
                    // Without a handler, the button only shows a notice and creates nothing.
                    onCreateTask(orgId)
                } else {
                    Toast.makeText(context, "Создание задач — на десктопе", Toast.LENGTH_SHORT).show()
                }
            }) {
                Icon(Icons.Default.Add, "Создать")
            }
        },
    ) { padding ->
        if (isLoading) {
            // Every load sets isLoading first, so each reload, including after a status change,
            // swaps the list for this spinner.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (tasks.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Нет задач", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Ids fall back to "" when absent, so two tasks without an id would share a key,
                // which LazyColumn rejects at runtime; ids must be present and unique.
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
