/*
 * Three read-only overview screens for one organization, all driven by calls on
 * TransportManager.api. The entry screen starts an overview session on the server and calls
 * onGotoOrganization only after that call returns. The main screen loads the department tree and
 * the request list once per orgId. It then switches between a structure tree, a request list and
 * the shared AnalyticsContent. The detail screen loads one request and up to 100 chat messages.
 * Load failures other than coroutine cancellation show a short toast and leave the previous state,
 * so lists stay empty until data arrives.
 */
package ru.calneria.app.ui.business.overview

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.ui.business.requests.AnalyticsContent
import ru.calneria.app.ui.business.requests.requestStatusLabel

/**
 * A missing key or JSON null gives null. An object or array under the key throws, because
 * jsonPrimitive accepts only primitives.
 */
private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.contentOrNull

/** Вход в режим обзора: «Продолжить» открывает сессию обзора на сервере. */
@Composable
fun OverviewEntryScreen(orgId: String, orgName: String, onGotoOrganization: () -> Unit, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Set while overviewStart is running, so the button is disabled and a second tap cannot start
    // a second session call.
    val loading = remember { mutableStateOf(false) }
    Scaffold(topBar = {
        TopAppBar(title = { OverviewEntryScreenTitle(orgName) }, navigationIcon = { OverviewEntryScreenBackButton(onBack) })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Структура, заявки и аналитика организации открываются только для просмотра. Вход в режим обзора записывается.")
            Button(onClick = {
                loading.value = true
                scope.launch {
                    try {
                        // onGotoOrganization runs only if overviewStart returns without throwing;
                        // on failure the user stays here and sees a toast.
                        TransportManager.api.overviewStart(orgId)
                        onGotoOrganization()
                    } catch (e: Exception) {
                        Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                    // Sits after the try/catch, so the flag is cleared after both success and
                    // failure.
                    loading.value = false
                }
            }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) { OverviewEntryScreenSubmitLabel(loading) }
        }
    }
}

/** Строки дерева: отделы с отступом по глубине, под раскрытым отделом — его сотрудники. */
private fun structureRows(departments: List<JsonObject>, expanded: Set<String>): List<DeptRowItem> {
    // Departments whose parent_id is missing or null are grouped under the null key, which is
    // where walk(null, 0) starts.
    val byParent = departments.groupBy { it.s("parent_id") }
    val rows = ArrayList<DeptRowItem>()
    // Depth-first walk. Each department row is followed by its members when expanded, then by its
    // child departments one level deeper. Example: expanded root "a" with members u1 and u2 and
    // child department b gives a(0), a/u1(1), a/u2(1), b(1).
    fun walk(parentId: String?, depth: Int) {
        byParent[parentId].orEmpty().forEach { d ->
            val id = d.s("id") ?: return@forEach
            val members = d["members"]?.jsonArray.orEmpty().map { it.jsonObject }
            val open = id in expanded
            // The sixth argument is true when the department has members or child departments.
            // Member count and the archived flag travel with the row for the label.
            rows += DeptRowItem("dept", id, d.s("name").orEmpty(), depth, open, members.isNotEmpty() || byParent[id] != null,
                memberCount = members.size, archived = d["archived"]?.jsonPrimitive?.booleanOrNull ?: false)
            // Member row ids combine the department id and the user id. This keeps LazyColumn keys
            // distinct when the same user sits in two departments.
            if (open) members.forEach { m ->
                rows += DeptRowItem("member", "$id/${m.s("user_id")}", m.s("display_name").orEmpty(), depth + 1, false, false,
                    isHead = m["is_head"]?.jsonPrimitive?.booleanOrNull ?: false, position = m.s("position").orEmpty())
            }
            // Child departments are walked even when this one is collapsed; expansion only shows
            // or hides member rows.
            walk(id, depth + 1)
        }
    }
    walk(null, 0)
    return rows
}

/** Режим обзора: вкладки «Структура», «Заявки», «Аналитика»; выход завершает сессию. */
@Composable
fun OverviewMainScreen(orgId: String, orgName: String, onGoRequest: (String) -> Unit, onLeft: () -> Unit) {
    val scope = rememberCoroutineScope()
    val activeTab = remember { mutableStateOf("structure") }
    val departments = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val requests = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds expanded department ids as snapshot state. Toggling an id recomposes the list and
    // rebuilds the rows.
    val expanded = remember { mutableStateListOf<String>() }
    val context = LocalContext.current
    // The two loads run one after the other in one effect keyed by orgId. Because runCatching
    // absorbs the first failure, the request list still loads when the structure call fails.
    // Cancellation from leaving the screen produces no toast.
    LaunchedEffect(orgId) {
        runCatching { departments.value = TransportManager.api.overviewStructure(orgId)["departments"]?.jsonArray.orEmpty().map { it.jsonObject } }
            .onFailure { e -> if (e !is CancellationException) Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
        runCatching { requests.value = TransportManager.api.reqV3List(orgId)["items"]?.jsonArray.orEmpty().map { it.jsonObject } }
            .onFailure { e -> if (e !is CancellationException) Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { OverviewMainScreenTitle(orgName) },
            navigationIcon = { OverviewMainScreenExitButton(scope, onLeft) },
            actions = { OverviewMainScreenExitTextButton(scope, onLeft) },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // indexOf returns -1 for an unknown tab key, and coerceAtLeast turns that into the
            // first tab.
            TabRow(selectedTabIndex = listOf("structure", "requests", "analytics").indexOf(activeTab.value).coerceAtLeast(0)) {
                OverviewMainScreenTabs(activeTab)
            }
            when (activeTab.value) {
                "structure" -> LazyColumn(contentPadding = PaddingValues(12.dp)) {
                    // Rebuilt on every recomposition of the list content, from a snapshot copy of
                    // the expanded ids.
                    val rows = structureRows(departments.value, expanded.toSet())
                    items(rows.size, key = { rows[it].id }) { i ->
                        val r = rows[i]
                        Row(
                            Modifier.fillMaxWidth()
                                .clickable(enabled = r.type == "dept") { if (r.id in expanded) expanded.remove(r.id) else expanded.add(r.id) }
                                .padding(start = (r.depth * 16).dp, top = 6.dp, bottom = 6.dp),
                        ) {
                            if (r.type == "dept") {
                                // An expanded archived department with 3 members reads "▾ name (3)
                                // · в архиве".
                                Text((if (r.expanded) "▾ " else "▸ ") + r.name + " (${r.memberCount})" + if (r.archived) " · в архиве" else "")
                            } else {
                                // A blank position adds no suffix. A head gets the " · начальник"
                                // marker before the position.
                                Text(r.name + (if (r.isHead) " · начальник" else "") + r.position.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                "requests" -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val items = requests.value
                    // Each card is keyed by the request's id string.
                    items(items.size, key = ItemKeyAt(items) { it.s("id").orEmpty() }, contentType = ItemContentTypeAt(items, DefaultContentType)) { i ->
                        val r = items[i]
                        // A request without an id does nothing when tapped.
                        Card(Modifier.fillMaxWidth().clickable { r.s("id")?.let(onGoRequest) }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(r.s("subject").orEmpty())
                                Text(requestStatusLabel(r.s("status").orEmpty()), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                else -> AnalyticsContent(orgId)
            }
        }
    }
}

/** Заявка в режиме обзора: карточка и переписка, только чтение. */
@Composable
fun OverviewRequestDetailScreen(requestId: String, onBack: () -> Unit) {
    val request = remember { mutableStateOf<JsonObject?>(null) }
    val messages = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val context = LocalContext.current
    LaunchedEffect(requestId) {
        runCatching { request.value = TransportManager.api.reqV3Get(requestId) }
            .onFailure { e -> if (e !is CancellationException) Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
        // Only the first 100 messages requested for this request are shown.
        runCatching { messages.value = TransportManager.api.reqChatList(requestId, 100)["messages"]?.jsonArray.orEmpty().map { it.jsonObject } }
            .onFailure { e -> if (e !is CancellationException) Toast.makeText(context, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("Заявка") }, navigationIcon = { OverviewRequestDetailBackButton(onBack) })
    }) { padding ->
        val msgs = messages.value
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item(content = RequestDetailItem(request.value))
            // Messages without an id fall back to their list index as the key.
            items(msgs.size, key = { msgs[it].s("id") ?: it }, itemContent = RequestItemContent(msgs))
        }
    }
}
