/*
 * Shows the service requests of one organization and lets the user move each request to another
 * status. `load()` fetches the list through `TransportManager.api.getRequests`, turns each JSON
 * object into a `RequestItem` and stores the result in remembered Compose state. The Scaffold body
 * then shows one of four views: a spinner, an error with a retry button, an empty message, or a
 * card list. A status chip on a card calls `updateRequestStatus` and then `load()` again. A failed
 * update shows a snackbar, while a failed load fills `loadError`.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * The order of this list sets the order of the chips, and a card shows every entry except its
 * current status. A request marked "new" gets three chips. A request whose status is not in the
 * list gets all four.
 */
internal val REQUEST_STATUSES = listOf("new", "in_progress", "resolved", "rejected")

/**
 * Unknown codes come back unchanged, so a status the server adds outside this list still shows as
 * its raw code and does not disappear.
 */
internal fun statusLabel(status: String) = when (status) {
    "new" -> "Новая"
    "in_progress" -> "В работе"
    "resolved" -> "Решена"
    "rejected" -> "Отклонена"
    else -> status
}

/**
 * Covers the same four codes as `statusLabel`, with gray for anything else. The badge uses this
 * color as full-strength text and again at 15% alpha as its background.
 */
internal fun statusColor(status: String) = when (status) {
    "new" -> Color(0xFF2196F3)
    "in_progress" -> Color(0xFFFF9800)
    "resolved" -> Color(0xFF4CAF50)
    "rejected" -> Color(0xFFF44336)
    else -> Color.Gray
}

@Composable
fun RequestsScreen(
    orgId: String,
    orgName: String,
    onBack: () -> Unit,
) {
    // Coroutines from `load()` and from the chip handlers run in this scope, so they are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var requests by remember { mutableStateOf(listOf<RequestItem>()) }
    // Starts as true so that the first frame shows the spinner before `LaunchedEffect` has started
    // the first load.
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Each call starts a separate coroutine that clears the old error and shows the spinner first.
    // A retry from the error view therefore replaces that view with the spinner at once.
    fun load() {
        scope.launch {
            isLoading = true
            loadError = null
            try {
                // If this or the parsing below throws, loadError is set and requests keep their
                // previous value.
                val resp = TransportManager.api.getRequests(orgId)
                // If the response has no "requests" key, the list becomes empty and the "Нет
                // заявок" view appears. A value that is not an array throws and ends up in the
                // catch below.
                requests = (resp["requests"]?.jsonArray ?: JsonArray(emptyList())).map { el ->
                    val obj = el.jsonObject
                    // A missing id or title becomes an empty string, and a missing status becomes
                    // "new". The other fields stay null and are left out of the card.
                    RequestItem(
                        id = obj.jsonString("id") ?: "",
                        title = obj.jsonString("title") ?: "",
                        description = obj.jsonString("description"),
                        status = obj.jsonString("status") ?: "new",
                        priority = obj.jsonString("priority"),
                        category = obj.jsonString("category"),
                        creatorName = obj.jsonString("creator_name"),
                        createdAt = obj.jsonString("created_at"),
                    )
                }
            } catch (_: Exception) {
                // This message is shown by the error view, together with a retry button that calls
                // `load()` again.
                loadError = "Не удалось загрузить заявки"
            }
            // Runs after both success and failure, so the spinner never stays on after the try
            // block finishes.
            isLoading = false
        }
    }
    // Keyed on `orgId`, so the list loads on first composition and loads again whenever a
    // different organization is passed in.
    LaunchedEffect(orgId) { load() }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("Заявки · $orgName") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
            )
        }
    ) { padding ->
        if (isLoading) {
            // The branches are checked in order: loading comes before error, and error comes
            // before empty. A failed reload of a non-empty list therefore shows the error view,
            // not the old cards.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (loadError != null) {
            Column(
                Modifier.fillMaxSize().padding(padding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `loadError` is a delegated property and cannot be smart-cast after the null
                // check, so `orEmpty()` supplies a non-null `String`.
                Text(loadError.orEmpty(), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { load() }) { Text("Повторить") }
            }
        } else if (requests.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Нет заявок", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id lets the list keep item identity when `requests` is replaced after
                // a reload.
                items(requests, key = { it.id }) { req ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The weight lets the title take all leftover width, which keeps
                                // the status badge at the end of the row.
                                Text(
                                    req.title,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.weight(1f),
                                )
                                Surface(
                                    color = statusColor(req.status).copy(alpha = 0.15f),
                                    shape = RoundedCornerShape(4.dp),
                                ) {
                                    Text(
                                        statusLabel(req.status),
                                        color = statusColor(req.status),
                                        style = MaterialTheme.typography.labelSmall,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                    )
                                }
                            }
                            // Blank descriptions are skipped along with null ones, so no empty gap
                            // or spacer is added.
                            if (!req.description.isNullOrBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(req.description, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                            }
                            Spacer(Modifier.height(4.dp))
                            // `listOfNotNull` drops absent fields, so no separators are left
                            // dangling. With category "IT" and every other field null, the line
                            // reads just "IT". `take(10)` keeps the first ten characters of
                            // `createdAt`, which is the date part of an ISO-8601 timestamp.
                            Text(
                                listOfNotNull(req.category, req.priority, req.creatorName, req.createdAt?.take(10)).joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.height(6.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each chip names a target status and sends it to the server for
                                // this request's id.
                                REQUEST_STATUSES.filter { it != req.status }.forEach { status ->
                                    AssistChip(
                                        onClick = {
                                            scope.launch {
                                                // `load()` starts its own coroutine, so this handler
                                                // finishes right after calling it. A failure during
                                                // that reload goes to `loadError`, not to the
                                                // snackbar.
                                                try {
                                                    TransportManager.api.updateRequestStatus(req.id, status)
                                                    load()
                                                } catch (_: Exception) {
                                                    // Shown only when the update call throws. The list
                                                    // stays as it was, because `load()` is not reached.
                                                    snackbarHostState.showSnackbar("Не удалось изменить статус")
                                                }
                                            }
                                        },
                                        label = { Text(statusLabel(status), style = MaterialTheme.typography.labelSmall) },
                                        modifier = Modifier.height(28.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// A present but non-primitive value throws, which aborts the whole load.
private fun JsonObject.jsonString(key: String): String? {
    // A missing key gives null. A key that is present with JSON null also gives null, through
    // `contentOrNull`.
    val el = this[key] ?: return null
    return el.jsonPrimitive.contentOrNull
}
